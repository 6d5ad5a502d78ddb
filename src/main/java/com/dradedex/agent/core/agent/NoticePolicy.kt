/*
 * Turns one step's verb, its outcome and the current place into feedback pieces, without keeping
 * any state. One function chooses the localized caption for the attached image, and the other
 * chooses which app or site knowledge to look up.
 */
package com.dradedex.agent.core.agent

import com.dradedex.agent.core.guard.DIAGNOSTIC_VERBS
import com.dradedex.agent.core.observation.Place
import com.dradedex.agent.core.observation.PlaceKind
import com.dradedex.agent.core.prompt.Feedback
import com.dradedex.agent.core.tool.Verb

/**
 * 多轮 Runner 每步造回馈所用的**纯策略**。
 */
object NoticePolicy {
    /**
     * LaunchApp and OpenLink count here only when the step succeeded.
     */
    private val APP_RESULT_VERBS = setOf(Verb.Observe, Verb.ListElements, Verb.LaunchApp, Verb.OpenLink)
    private val SITE_RESULT_VERBS = setOf(Verb.Observe, Verb.ListElements, Verb.Navigate, Verb.ReadPage)

    /**
     * 这帧图的来源注脚：回看帧（ViewPastScreens）、离屏帧、诊断截图与动作帧各用一句。
     */
    fun imageNote(verb: Verb?, offScreen: Boolean): String? = when {
        // The branches are checked in order, so a recalled frame gets its note even when it is off
        // screen.
        verb == Verb.ViewPastScreens -> Feedback.get("recalled_note")
        offScreen -> Feedback.get("file_image_note")
        verb in DIAGNOSTIC_VERBS -> Feedback.get("screenshot_note")
        else -> Feedback.get("action_frame_note")
    }

    /**
     * 根据当前 [place] 与本步结果给出要查的知识：App 名，或去掉 `www.` 前缀的小写站点名。
     */
    fun knowledgeAfter(verb: Verb?, place: Place?, ok: Boolean): List<KnowledgeLookup> {
        // Without a known place there is nothing to look up.
        if (place == null) return emptyList()
        return when {
            // Because && binds tighter than ||, Observe and ListElements trigger an app lookup
            // even when ok is false.
            place.kind == PlaceKind.App &&
                (verb == Verb.Observe || verb == Verb.ListElements || verb in APP_RESULT_VERBS && ok) ->
                listOf(KnowledgeLookup.App(place.name))
            // Every site verb needs a successful step.
            place.kind == PlaceKind.Site && verb in SITE_RESULT_VERBS && ok -> {
                val host = place.name.lowercase().removePrefix("www.")
                listOf(KnowledgeLookup.Site(host))
            }
            else -> emptyList()
        }
    }
}
