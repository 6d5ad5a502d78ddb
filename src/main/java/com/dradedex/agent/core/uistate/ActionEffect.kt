package com.dradedex.agent.core.uistate

import com.dradedex.agent.core.prompt.Feedback
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.visual.FrameChange
import com.dradedex.agent.core.visual.FrameGrid
import com.dradedex.agent.core.visual.FrameDiff
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** What an action did to the screen, from least to most. */
enum class EffectKind(val wire: String) {
    NoEffect("none"),
    SmallChange("small"),
    ScreenChanged("changed"),
    AppSwitched("app_switched"),
}

/**
 * Facts the port reported about an action: whether the screen [changed], the app it switched to,
 * whether a typed value was [verified], whether the screen was still [unsettled] and the app
 * opened on the user's screen.
 */
data class PortFacts(
    val changed: Boolean?,
    val appSwitched: String?,
    val verified: Boolean,
    val unsettled: Boolean,
    val openedOnUserScreen: String?,
)

/** Baseline of an action: the screen and its frame grid before it. */
internal typealias EffectProbe = ScreenSession.EffectProbe

/** The effect verdict of one action. [treeBlind]: the tree is too poor to show a change. */
data class ActionEffect(
    val kind: EffectKind,
    val evidence: String,
    val treeBlind: Boolean = false,
) {
    fun toJson(): JsonObject = buildJsonObject {
        put("kind", kind.wire)
        put("evidence", evidence)
        if (treeBlind) put("treeBlind", true)
    }

    companion object {
        /** Actions whose effect is on a field's value rather than the screen's layout. */
        private val TYPING = setOf(Verb.TypeText, Verb.ClearText)

        fun classify(
            verb: Verb, before: ScreenSnapshot?, after: ScreenSnapshot?, facts: PortFacts,
            frame: FrameChange?, target: UiElement?, typed: String?, pressedEnter: Boolean, secret: Boolean,
        ): ActionEffect {
            val switched = facts.appSwitched ?: facts.openedOnUserScreen
                ?: after?.packageName?.takeIf { before?.packageName != null && it != before.packageName }
            if (switched != null) return ActionEffect(EffectKind.AppSwitched, "app:$switched")
            if (verb in TYPING && facts.verified) return ActionEffect(EffectKind.ScreenChanged, "value")
            if (verb == Verb.TypeText && typed != null && !secret && after != null) {
                val field = target?.let { t -> after.elements.firstOrNull { it.ref == t.ref } }
                    ?: after.elements.firstOrNull { it.focused && it.editable }
                if (field != null && field.name.contains(typed)) return ActionEffect(EffectKind.ScreenChanged, "value")
            }
            if (before != null && after != null) {
                val b = before.elements.map { it.name to it.bounds }
                val a = after.elements.map { it.name to it.bounds }
                if (b != a) {
                    val diff = (a - b.toSet()).size + (b - a.toSet()).size
                    val kind = if (diff * 10 < maxOf(a.size, b.size)) EffectKind.SmallChange else EffectKind.ScreenChanged
                    return ActionEffect(kind, "tree")
                }
            }
            if (frame != null && frame.visible) {
                return ActionEffect(if (frame.large) EffectKind.ScreenChanged else EffectKind.SmallChange, "frame")
            }
            if (facts.changed == true) return ActionEffect(EffectKind.ScreenChanged, "port")
            if (pressedEnter) return ActionEffect(EffectKind.SmallChange, "enter")
            return ActionEffect(EffectKind.NoEffect, if (after == null && frame == null) "unknown" else "none")
        }

        /**
         * Whether a "no effect" verdict can't be trusted because the tree is too poor to show one:
         * a partial or unusable tree, with no named target and no region to watch.
         */
        fun treeBlind(verb: Verb, quality: TreeQuality?, before: ScreenSnapshot?, target: UiElement?, region: List<Int>?): Boolean {
            if (verb == Verb.Back) return false
            if (quality != TreeQuality.Partial && quality != TreeQuality.Unusable) return false
            if (target != null && target.name.isNotBlank()) return false
            return region == null || before == null || before.elements.none { e ->
                e.bounds.size == 4 && region.size == 4 &&
                    e.bounds[0] <= region[2] && region[0] <= e.bounds[2] && e.bounds[1] <= region[3] && region[1] <= e.bounds[3]
            }
        }
    }
}

/** The hint an effect verdict adds to an action's outcome. */
object EffectFeedback {
    fun hint(effect: ActionEffect, verb: Verb, switched: Boolean): String? = when {
        switched -> null
        effect.kind != EffectKind.NoEffect -> null
        effect.treeBlind -> Feedback["effect.tree_blind"]
        verb == Verb.Scroll -> Feedback["effect.scroll_end"]
        effect.evidence == "unknown" -> null
        else -> Feedback["effect.none"]
    }
}

/** A rate-limit notice a screen shows after an action. */
object LimitNotice {
    private val PATTERNS = listOf(
        Regex("(?i)too many (requests|attempts)"),
        Regex("(?i)try again later"),
        Regex("(?i)rate limit"),
        Regex("操作(过于|太)频繁"),
        Regex("稍后再试"),
    )

    /** The text of a notice shown on [after] that [before] did not show. */
    fun find(before: ScreenSnapshot?, after: ScreenSnapshot?): String? {
        val seen = before?.elements?.map { it.name }?.toSet() ?: emptySet()
        return after?.elements?.firstOrNull { e -> e.name !in seen && PATTERNS.any { it.containsMatchIn(e.name) } }?.name
    }
}

/** Judges the effect of an action from its probe, the port's facts and the screen after it. */
internal fun withEffectJudge(
    verb: Verb, probe: EffectProbe, port: PortFacts, region: List<Int>?, target: UiElement?,
    typed: String?, c: JsonObject, after: ScreenSnapshot?, next: FrameGrid?,
): ActionEffect = ActionEffect.classify(
    verb, probe.before, after, port, FrameDiff.compare(probe.frame, next, region), target, typed,
    c["pressedEnter"] == JsonPrimitive(true), c["secret"] == JsonPrimitive(true),
)
