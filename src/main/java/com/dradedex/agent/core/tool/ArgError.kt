package com.dradedex.agent.core.tool

/** Rejection of one argument, naming the offending [field]. */
class ArgError(val field: String, msg: String) : Exception("$field: $msg")
