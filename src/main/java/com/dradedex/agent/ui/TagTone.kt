package com.dradedex.agent.ui

/** Tone of a timeline [Tag]: success, warning, failure or plain information. */
enum class TagTone { Ok, Warn, Bad, Info }
