/*
 * Builds the request_confirmation tool, which asks the user to approve an action that spends
 * money. At listing time the tool rewrites the description of the "app" argument from the
 * currently focused surfaces. At call time it checks the surface, parses the action, and splits
 * into two paths. Payments are recorded on the context and refused. Any other action needs an
 * amount with digits, resolves its target screen, and ends with a Confirm outcome that holds the
 * request and the package it refers to.
 */
package com.dradedex.agent.core.general

import com.dradedex.agent.core.gate.ConfirmationRequest
import com.dradedex.agent.core.prompt.Prompts
import com.dradedex.agent.core.risk.IrrevAction
import com.dradedex.agent.core.tool.ArgError
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.CONFIRM_ACTIONS
import com.dradedex.agent.core.tool.HINT_PAYMENT_TAKEOVER
import com.dradedex.agent.core.tool.Outcome
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.capField
import com.dradedex.agent.core.tool.fail
import com.dradedex.agent.core.tool.okObj
import com.dradedex.agent.core.tool.str
import com.dradedex.agent.core.uistate.confirmTarget
import com.dradedex.agent.core.uistate.focus
import com.dradedex.agent.core.uistate.lastSnapshot
import com.dradedex.agent.core.uistate.session
import kotlinx.serialization.json.put

/** Ask the user to approve money the action will spend. surface-aware (it reads the target app's UI) */
object RequestConfirmation : SurfaceAware {
    override val verb = Verb.RequestConfirmation
    override val label = "请你同意"
    override val risk = Risk.Read

    /**
     * Prefix shared by the static "app" description and the per-context one built in def(ctx).
     */
    private const val APP_NOTE = "Where the action happens, as on screen now"

    override val def = ToolDef(
        name = "request_confirmation",
        description = Prompts.tool("request_confirmation"),
        props = mapOf(
            "action" to str("Kind of action that spends the money (order for placing an order or booking).", CONFIRM_ACTIONS),
            "target" to str("Who or where the money goes (shop, seller, service), as shown on screen. At most 200 characters."),
            "content" to str("What is bought: item, spec, quantity. At most 200 characters."),
            "amount" to str("Amount and currency the user will pay, as shown on screen."),
            "app" to str(APP_NOTE),
        ),
        required = listOf("action", "target", "content", "amount", "app"),
    )

    // Describe the "app" argument with the target notes of the focused surfaces
    override fun def(ctx: ToolContext): ToolDef {
        val base = super.def(ctx)
        val apps = ctx.focus.surfaces
        // With one surface the note stands alone; with two surfaces A and B it reads "on the A
        // screen, noteA; on the B screen, noteB".
        val scope = if (apps.size == 1) apps.single().targetNote else apps.joinToString("; ") { "on the ${it.id} screen, ${it.targetNote}" }
        // Adding a pair to the map replaces the existing "app" entry, so only that argument's
        // description changes.
        return ToolDef(base.name, base.description, base.props + ("app" to str("$APP_NOTE: $scope.")), base.required)
    }

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        // The surface check runs before any argument is read.
        checkSurface(a, ctx)
        val action = a.str("action")!!.trim()
        // Matching is exact and case-sensitive against enum names after trimming, so an action
        // with different letter case is rejected.
        val verb = IrrevAction.entries.firstOrNull { it.name == action }
            ?: throw ArgError("action", "must be one of ${CONFIRM_ACTIONS.joinToString("|")}")
        // Payments are not confirmed here: record the pending request (fields capped),
        // then refuse so the user takes over.
        if (verb == IrrevAction.pay) {
            // This branch uses the trimmed raw "app" value rather than confirmTarget, and it runs
            // before the amount-digit check, so a payment with no numeric amount is still
            // recorded.
            val req = ConfirmationRequest(verb,
                capField(a.str("target", max = 10000)!!), capField(a.str("content", max = 10000)!!),
                a.str("amount", max = 10000)?.let { capField(it) }, a.str("app")!!.trim())
            // The request is stored on the context before the failure is returned.
            ctx.refusedPay = req
            return fail("payment_requires_takeover", HINT_PAYMENT_TAKEOVER)
        }
        // Only actions with a visible amount to pay need approval
        if (a.str("amount")?.any { it.isDigit() } != true) {
            throw ArgError("amount", "required: the total the user will pay, as shown on screen. An action that spends no money needs no approval: do it directly")
        }
        val target = confirmTarget(ctx, a.str("app")!!.trim())
        val req = ConfirmationRequest(verb, capField(a.str("target", max = 10000)!!), capField(a.str("content", max = 10000)!!),
            a.str("amount", max = 10000)?.let { capField(it) }, target)
        // `on` = the package of the live screen, else of the last snapshot
        val on = ctx.session.peek()?.packageName ?: ctx.lastSnapshot?.packageName
        // The model sees only {"asked": true}. The request and package are passed only in the
        // outcome.
        return ToolExecution(okObj { put("asked", true) }, outcome = Outcome.Confirm(req, on))
    }

}
