package com.dradedex.agent.core.action

import com.dradedex.agent.core.gate.ConfirmationGate
import com.dradedex.agent.core.gate.Irreversible
import com.dradedex.agent.core.risk.IrrevAction
import com.dradedex.agent.core.run.Attendance
import com.dradedex.agent.core.run.RunProvenance
import com.dradedex.agent.core.tool.ToolDispatcher
import com.dradedex.agent.core.tool.Verb
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Decides, before an action runs, whether it needs the person's confirmation: an irreversible step
 * (send, pay, delete, order, submit) runs only on an approval held by [confirmations], or on its
 * own when the run is autonomous. Also notes the outward site of the action, for pacing.
 */
class ConfirmDecision(
    private val tools: ToolDispatcher,
    private val confirmations: ConfirmationGate?,
    private val approvals: ApprovalSettings,
    private val recorder: ActionRecorder,
    private val provenance: RunProvenance,
    private val autonomous: Boolean,
    private val selfPackage: String?,
) {
    /** The site of the action last judged when it acts outward; null otherwise. */
    @Volatile
    var outwardSite: String? = null
        private set

    /** Package the run last named in an action's arguments. */
    @Volatile
    private var lastPackage: String? = null

    /** Screen writes counted through [noteWrite]. */
    @Volatile
    var writes: Int = 0
        private set

    /** Tool name of the last screen write. */
    @Volatile
    var lastWrite: String? = null
        private set

    fun judge(name: String, args: JsonObject, origin: Origin): Decision {
        val verb = tools.verb(name)
        val pkg = packageOf(args)
        if (pkg != null && selfPackage != null && pkg == selfPackage) {
            outwardSite = null
            return Decision.OwnApp
        }
        if (pkg != null) lastPackage = pkg
        val hit = hitOf(verb, args)
        outwardSite = if (ClassifiedRisk.outward(verb) || hit?.action == IrrevAction.send) {
            pkg ?: lastPackage ?: tools.surfaceOf(name)
        } else null

        val auto = autonomous || approvals.autonomous()
        if (hit == null) {
            // A gated verb aimed only by reference cannot be read for irreversible words.
            val ref = (args["ref"] as? JsonPrimitive)?.contentOrNull
            if (verb in GATED && ref != null && targetText(args).isBlank()) {
                if (!auto && provenance.attendance == Attendance.Unattended) return Decision.Unresolved
                return Decision.Traced("ref=$ref")
            }
            return Decision.Allowed
        }
        if (auto) {
            recorder.confirmation(hit, "autonomous")
            return Decision.Allowed
        }
        val gate = confirmations
        if (gate == null || provenance.attendance == Attendance.Unattended) return Decision.Denied
        val approved = gate.consume(hit.action) ?: return Decision.Required(hit)
        val site = lastPackage
        if (approved.app.isNotBlank() && site != null && approved.app != site) {
            return Decision.Mismatch(hit, "approved in ${approved.app}, but this step acts in $site")
        }
        recorder.confirmation(hit, "approved")
        return Decision.Allowed
    }

    /** Counts a screen write that is about to run. */
    fun noteWrite(name: String) {
        writes++
        lastWrite = name
    }

    companion object {
        /** Verbs that press or send something and so may be irreversible. */
        private val GATED: Set<Verb> = setOf(
            Verb.Tap, Verb.PressKey, Verb.Interact, Verb.PhoneSocialInteract, Verb.PhoneComment,
            Verb.PhoneDialog, Verb.PhoneGesture,
        )

        /** Words on a target that mark each irreversible action, checked in this order. */
        private val WORDS: List<Pair<IrrevAction, List<String>>> = listOf(
            IrrevAction.pay to listOf("pay", "payment", "checkout", "支付", "付款", "转账"),
            IrrevAction.order to listOf("place order", "buy now", "下单", "提交订单", "购买"),
            IrrevAction.delete to listOf("delete", "remove", "删除", "注销"),
            IrrevAction.send to listOf("send", "post", "publish", "发送", "发布", "发表"),
            IrrevAction.submit to listOf("submit", "confirm", "提交", "确认"),
        )

        private val TARGET_KEYS = listOf("text", "label", "name", "target", "title", "desc", "button", "key", "content")

        /** Whether [name] called with [args] may take an irreversible step. */
        fun mayBeIrreversible(tools: ToolDispatcher, name: String, args: JsonObject): Boolean =
            hitOf(tools.verb(name), args) != null

        private fun packageOf(args: JsonObject): String? =
            ((args["package"] ?: args["packageName"]) as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }

        private fun targetText(args: JsonObject): String =
            TARGET_KEYS.mapNotNull { (args[it] as? JsonPrimitive)?.contentOrNull }.joinToString(" ")

        internal fun hitOf(verb: Verb?, args: JsonObject): Irreversible? {
            if (verb !in GATED) return null
            val text = targetText(args).lowercase()
            if (text.isBlank()) return null
            for ((action, words) in WORDS) {
                words.firstOrNull { text.contains(it) }?.let { return Irreversible(action, it) }
            }
            return null
        }
    }
}
