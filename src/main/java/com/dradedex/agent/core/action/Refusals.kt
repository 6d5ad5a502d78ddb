/*
 * Turns a refusal code into the JSON result for an action that was not run. `content` picks one of
 * three shapes from the `RefusalStyle`. The model gets recovery instructions (confirmation
 * required or mismatch), with any earlier guard verdicts attached. A script gets one fixed
 * sentence per known code plus the matched action, and code callers get only the code. Every shape
 * sets ok to false, and `notRun` builds the simple shapes, letting callers append fields.
 */
package com.dradedex.agent.core.action

import com.dradedex.agent.core.gate.Irreversible
import com.dradedex.agent.core.guard.GuardVerdict
import com.dradedex.agent.core.prompt.Feedback
import com.dradedex.agent.core.risk.IrrevAction
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Builds the JSON returned for an action that was refused, worded for the
 * [RefusalStyle] that will read it.
 */
internal object Refusals {

    /**
     * Serves both as a refusal code and as the `Feedback` key whose text replaces that code in the
     * message.
     */
    const val OWN_APP = "own_app"

    const val PAYMENT_TAKEOVER =
        "The user completes payment with their own hands; do not use request_confirmation: " +
        "after opening the payment page, call hand_to_user(reason=payment), with item as the product " +
        "(variant, quantity), amount as the amount due shown on screen, and address as the delivery address."

    /**
     * Appended only to the non-payment confirmation_required message; payments are handed to the
     * user instead.
     */
    const val SINGLE_USE =
        "One approval lets through only the next matching action, and that action " +
        "uses it up whether it succeeds or not."

    fun content(
        code: String,
        style: RefusalStyle,
        before: List<GuardVerdict>,
        hit: Irreversible?,
        reason: String?
    ): JsonObject = when (style) {
        RefusalStyle.Model -> modelContent(code, hit, reason, before)
        RefusalStyle.Script -> scriptContent(code, hit, reason)
        // Here the message is the code itself, and hit, reason and before are ignored.
        RefusalStyle.Code -> notRun(code, code)
    }

    /** The refusal the model reads and has to act on. */
    private fun modelContent(
        code: String,
        hit: Irreversible?,
        mismatch: String?,
        before: List<GuardVerdict>
    ): JsonObject {
        // With no irreversible hit, the code becomes the message, except OWN_APP, which is swapped
        // for its `Feedback` text; earlier guard verdicts are dropped in this case.
        if (hit == null) return notRun(code, if (code == OWN_APP) Feedback.get(OWN_APP) else code)

        // Once a hit exists, code is not consulted: a non-null reason such as "amount differs"
        // yields confirmation_mismatch, otherwise confirmation_required.
        val base = if (mismatch != null) mismatch(hit, mismatch) else required(hit)
        // Guard verdicts raised before the irreversible hit go along under "guard".
        return if (before.isEmpty()) base
        else JsonObject(base + ("guard" to JsonArray(before.map { it.toJson() })))
    }

    /** The refusal returned to a script; an unknown code is an error. */
    private fun scriptContent(code: String, hit: Irreversible?, mismatch: String?): JsonObject {
        // Only these seven codes are accepted for scripts; any other code makes `error` throw
        // `IllegalStateException` instead of returning JSON.
        val text = when (code) {
            "guard_stopped" -> "Hana's operation guard stopped the task."

            OWN_APP -> Feedback.get(OWN_APP)

            "approval_unavailable" ->
                "this step spends money and this run cannot get the user's approval; the action was not run"

            "confirmation_mismatch" -> "this payment step (${hit?.matched}) does not match what the user approved ($mismatch)"

            "target_unresolved" -> "that ref is not on the latest snapshot; call hana.snapshot() again"

            "confirmation_required" -> "this step spends money (${hit?.matched})"

            "guard_warning" -> "Hana's operation guard flagged this action; it was not run."

            else -> error("unknown refusal $code")
        }
        // The action name and matched text are added only when a hit is present, after the fixed
        // fields.
        return notRun(code, text) {
            hit?.let {
                put("action", it.action.name)
                put("matched", it.matched)
            }
        }
    }

    /**
     * Unlike `notRun`, this shape and `mismatch` carry no executed field and instead mark the
     * refusal recoverable.
     */
    private fun required(hit: Irreversible): JsonObject = buildJsonObject {
        put("ok", false)
        put("error", "confirmation_required")
        put("action", hit.action.name)
        put("matched", hit.matched)
        // A pay action is told to open the payment page and hand over to the user; any other
        // action is told to ask first through request_confirmation.
        put(
            "message",
            if (hit.action == IrrevAction.pay) "This step is a payment, so it was not run. $PAYMENT_TAKEOVER"
            else "This step spends money (${hit.action.name}), so it was not run. " +
                "First call request_confirmation saying where, what is bought and how much it costs, " +
                "and do it after the user approves. $SINGLE_USE"
        )
        put("recoverable", true)
        put("counts_as_failure", false)
    }

    private fun mismatch(hit: Irreversible, reason: String): JsonObject = buildJsonObject {
        put("ok", false)
        put("error", "confirmation_mismatch")
        put("action", hit.action.name)
        put("matched", hit.matched)
        put("reason", reason)
        put(
            "message",
            "This step does not match the action the user approved ($reason). " +
                "That approval is void, and this step was not run. If it still needs doing, " +
                "call request_confirmation again describing this step truthfully, and do it " +
                "right after the user approves."
        )
        put("recoverable", true)
        put("counts_as_failure", false)
    }

    /**
     * `extra` runs after ok, error, message and executed are set, so its keys follow them in the
     * object.
     */
    private fun notRun(error: String, message: String, extra: JsonObjectBuilder.() -> Unit = {}): JsonObject =
        buildJsonObject {
            put("ok", false)
            put("error", error)
            put("message", message)
            put("executed", false)
            extra()
        }
}
