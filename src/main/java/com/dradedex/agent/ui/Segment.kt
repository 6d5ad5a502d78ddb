package com.dradedex.agent.ui

/** Which part of what the AI remembers this page is showing. */
enum class Segment { Memories, Skills, Pending }
