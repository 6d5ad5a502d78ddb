package com.dradedex.agent.core.cap.web

/** A page script stopped with failure code [error] (a FAILURE_MESSAGES key or a script code). */
class ScriptAbort(val error: String, message: String) : Exception(message)
