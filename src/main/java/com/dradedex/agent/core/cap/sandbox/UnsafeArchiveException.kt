package com.dradedex.agent.core.cap.sandbox

/** Raised for an archive that is unsafe to unpack. */
class UnsafeArchiveException(
    msg: String,
) : Exception(msg)
