package com.dradedex.agent.core.guard

/** 严重程度：警告或停止 */
enum class Severity(val wire: String) { Warn("warn"), Stop("stop") }
