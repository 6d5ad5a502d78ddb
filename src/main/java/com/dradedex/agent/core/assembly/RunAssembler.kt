package com.dradedex.agent.core.assembly

import com.dradedex.agent.core.agent.CoreSections
import com.dradedex.agent.core.general.GeneralGroup
import com.dradedex.agent.core.run.Attendance
import com.dradedex.agent.core.run.RunOrigin
import com.dradedex.agent.core.run.RunSpec
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolConfig
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDispatcher
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.uistate.Interfaces

/** Composes a run's dispatcher. Orchestration only — never executes. Each opened provider
 * yields one `Capability` that contributes its tools, its section layer and its surface. */
class RunAssembler(private val providers: List<CapabilityProvider>) {

    fun assemble(
        spec: RunSpec,
        config: ToolConfig,
        stableRefs: Boolean,
        formerPrefix: Map<String, String>,
        renamed: Map<String, String>,
        retired: Map<String, String>,
        moved: Map<String, List<String>>,
    ): ToolDispatcher {
        // Provider ids must be unique.
        check(providers.map { it.id }.distinct().size == providers.size) {
            "duplicate capability provider ids"
        }
        // A null set places no restriction on providers; an empty set opens none.
        val caps = spec.capabilities
        // A child only gets the web and sandbox capabilities.
        val childCapabilities = setOf("web", "sandbox")
        // A child run is always read-only.
        val isChild = spec.provenance.origin == RunOrigin.Child
        val readOnly = spec.readOnly || isChild
        // Providers are filtered before they are opened, so an unrequested one is never constructed.
        val opened = providers
            .asSequence()
            .filter { caps == null || it.id in caps }
            .filter { !isChild || it.id in childCapabilities }
            .mapNotNull { it.open(spec) }
            .toList()
        // Verbs that need a user present, or that a child may not use.
        val unattendedExcluded = setOf(
            Verb.AskUser, Verb.RequestConfirmation, Verb.HandToUser,
            Verb.ScheduleTask, Verb.ProfileEdit, Verb.SkillSave,
        )
        val childExcluded = setOf(
            Verb.SpawnAgent, Verb.MemorySave, Verb.ProfileEdit, Verb.ScheduleTask,
            Verb.SkillSave, Verb.AskUser, Verb.RequestConfirmation, Verb.HandToUser,
        )
        // Every filter must pass; unattendedExcluded is a subset of childExcluded, so attendance
        // removes nothing more from a child run.
        val general = GeneralGroup.tools
            .filter { spec.provenance.attendance != Attendance.Unattended || it.verb !in unattendedExcluded }
            .filter { !isChild || it.verb !in childExcluded }
            .filter { !readOnly || it.risk == Risk.Read }
        // Navigate survives read-only only from the "web" capability; the same verb from any other
        // capability is dropped.
        val capTools = opened.flatMap { it.tools() }
            // Read-only runs keep read tools plus web navigation.
            .filter { !readOnly || it.risk == Risk.Read || (it.capability == "web" && it.verb == Verb.Navigate) }
        // CoreSections sits first among the section layers, ahead of the opened capabilities in
        // provider order.
        return ToolDispatcher(
            opened,
            general + capTools,
            listOf(CoreSections) + opened,
            config,
            { ctx: ToolContext ->
                Interfaces.attach(ctx, opened.mapNotNull { it.surface }, stableRefs)
            },
            formerPrefix,
            renamed,
            retired,
            moved,
        )
    }

}
