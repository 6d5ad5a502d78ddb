package com.dradedex.agent.core.tool

/** A tool's declared risk. */
enum class Risk { Read, Write, External }
