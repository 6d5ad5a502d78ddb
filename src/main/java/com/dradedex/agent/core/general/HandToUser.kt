/*
 * Hands the task to the user and returns a Takeover outcome carrying the reason, the instructions
 * and optional payment details. execute first checks the surface, then normalises and validates
 * the reason. For payment takeovers it also consumes the refused pay click stored on the context,
 * using its content and amount to fill in whatever the model left out.
 */
package com.dradedex.agent.core.general

import com.dradedex.agent.core.tool.ArgError
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.Outcome
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.TAKEOVER_REASONS
import com.dradedex.agent.core.tool.TAKEOVER_REASON_ALIASES
import com.dradedex.agent.core.tool.capField
import com.dradedex.agent.core.tool.okObj
import com.dradedex.agent.core.tool.str
import com.dradedex.agent.core.prompt.Prompts

import kotlinx.serialization.json.put

object HandToUser : SurfaceAware {
    override val verb = Verb.HandToUser
    override val label = "请你接手"
    override val risk = Risk.Write
    override val withScreens = true

    override val def = ToolDef(
        "hand_to_user",
        Prompts.tool("hand_to_user"),
        mapOf(
            "reason" to str("Why the user is needed.", TAKEOVER_REASONS),
            "message" to str("Tell the user what to do and where the task stopped. For payment: the item, spec, quantity, the amount shown on screen and the address."),
            "item" to str("For payment: the item, spec and quantity, as shown on screen."),
            "amount" to str("For payment: the amount the user will pay, with currency, as shown on screen."),
            "address" to str("For payment: the delivery address shown on screen, if any."),
        ),
        required = listOf("reason", "message"),
    )

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        // The surface check runs before any argument is read, so if it throws, ctx.refusedPay is
        // left untouched.
        checkSurface(a, ctx)
        // reason is required by def, which justifies the assertion. An alias is swapped for its
        // canonical name, and any other string passes through unchanged to the membership check
        // below.
        val reason = a.str("reason")!!.let { TAKEOVER_REASON_ALIASES[it] ?: it }
        if (reason !in TAKEOVER_REASONS)
            throw ArgError("reason", "must be one of ${TAKEOVER_REASONS.joinToString("|")}")
        // message is capped at 1000 characters, while item, amount and address accept up to 10000
        // before capField.
        val message = a.str("message", max = 1000)!!

        // A refused pay click fills in item and amount when the model leaves them out;
        // it is cleared once a payment takeover uses it.
        val refused = ctx.refusedPay.takeIf { reason == "payment" }
        // The stored click is cleared for every payment takeover, even when the model supplied
        // both item and amount itself.
        refused?.let { ctx.refusedPay = null }

        // Explicit arguments win over the refused click, and address has no fallback. For example,
        // reason "payment" with no item but a stored refused click makes item that click's
        // content.
        return ToolExecution(
            okObj { put("handedOver", true) },
            outcome = Outcome.Takeover(
                reason = reason,
                message = message,
                item = a.str("item", max = 10000)?.capField() ?: refused?.content,
                amount = a.str("amount", max = 10000)?.capField() ?: refused?.amount,
                address = a.str("address", max = 10000)?.capField(),
            ),
        )
    }
}
