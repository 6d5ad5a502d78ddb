package com.dradedex.agent.record

/** What an OTLP collector said to a trace. */
sealed interface OtlpReceipt {
    /** Every span was taken. */
    data object Accepted : OtlpReceipt

    /** Every span was taken, with a warning from the collector. */
    data object AcceptedWithWarning : OtlpReceipt

    /** The collector refused [spans] of the spans. */
    data class Rejected(val spans: Long, val message: String?) : OtlpReceipt

    /** The collector answered with a non-success HTTP [code]. */
    data class HttpError(val code: Int) : OtlpReceipt
}
