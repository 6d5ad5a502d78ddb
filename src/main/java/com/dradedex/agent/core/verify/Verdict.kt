package com.dradedex.agent.core.verify

/** Verdict of a verification. [CannotVerify] is an honest abstention: neither a pass nor a fail. */
enum class Verdict(
    /** Wire value. */
    val wire: String,
) {
    Pass("pass"),
    Fail("fail"),
    /**
     * Serialized in snake_case, unlike the capitalized enum name.
     */
    CannotVerify("cannot_verify"),
}
