package com.dradedex.agent.core.action

import com.dradedex.agent.core.tool.Verb

/** Sorts verbs by what they do to the phone's or the world's state. */
object ClassifiedRisk {
    /** Verbs that only read, wait or ask; every other known verb may change state. */
    private val READ_ONLY: Set<Verb> = setOf(
        Verb.Observe, Verb.ListElements, Verb.Screenshot, Verb.Describe, Verb.FindVisually,
        Verb.Diagnose, Verb.ViewPastScreens, Verb.ViewUserScreen, Verb.ReadPage,
        Verb.Wait, Verb.WaitFor, Verb.PhoneFind, Verb.ShowAlarms, Verb.ReadFile, Verb.SearchFiles,
        Verb.AskUser, Verb.RequestConfirmation, Verb.HandToUser, Verb.EndNotDone,
        Verb.KnowledgeSearch, Verb.KnowledgeRead, Verb.SkillSearch, Verb.SkillRead,
        Verb.MemorySearch, Verb.FactQuery, Verb.TaskMemorySearch, Verb.TaskMemoryTimeline,
        Verb.SettingsList, Verb.Query,
    )

    /** Verbs whose effect leaves the phone: a message, a post, a share. */
    private val OUTWARD: Set<Verb> = setOf(
        Verb.ShareText, Verb.ShareFile, Verb.PhoneComment, Verb.PhoneSocialInteract,
    )

    /** Whether [verb] may change state; an unknown (null) verb counts as not. */
    fun changesState(verb: Verb?): Boolean = verb != null && verb !in READ_ONLY

    /** Whether [verb] acts outward, beyond the phone. */
    fun outward(verb: Verb?): Boolean = verb in OUTWARD
}
