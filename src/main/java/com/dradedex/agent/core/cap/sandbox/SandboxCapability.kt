/*
 * Exposes an optional sandbox port to the agent as the "sandbox" capability. When a port is
 * present, construction builds one SandboxTools runner from it and the callbacks, and availability
 * is answered by that runner. Status, bundled scripts and the prompt section are all read from the
 * port's SandboxStatus. onTaskStart stores this instance in the ToolContext under KEY, which is
 * how the extension helpers at the end of the file find the runner. Each guard() call returns a
 * fresh SandboxGuard.
 */
package com.dradedex.agent.core.cap.sandbox

import com.dradedex.agent.core.capability.Capability
import com.dradedex.agent.core.capability.CapabilityKey
import com.dradedex.agent.core.capability.CapabilityStatus
import com.dradedex.agent.core.capability.PromptEnv
import com.dradedex.agent.core.guard.OffScreenGuard
import com.dradedex.agent.core.knowledge.BundledScripts
import com.dradedex.agent.core.knowledge.ScriptManifest
import com.dradedex.agent.core.knowledge.ScriptState
import com.dradedex.agent.core.prompt.Prompts
import com.dradedex.agent.core.tool.AgentTool
import com.dradedex.agent.core.tool.ToolContext

/**
 * The sandbox as a capability, with its six tools.
 */
class SandboxCapability(
    /**
     * The injected sandbox, or null when there is none.
     */
    private val port: SandboxPort?,
    workspace: () -> String,
    visionEnabled: Boolean,
    onCommand: (String) -> Unit,
    onProgress: (String) -> Unit,
    onPreparing: () -> Unit,
    onScript: ((String) -> Unit)?,
) : Capability {

    override val id = "sandbox"

    /**
     * Bundled skill scripts, offered while the sandbox is available.
     */
    override val scripts = object : BundledScripts {
        override fun offered() = available()

        override suspend fun ready(): Boolean {
            // Only a ready sandbox can run scripts; prepare it before reporting ready.
            val p = port ?: return false
            if (p.status() !is SandboxStatus.Ready) return false
            p.prepare()
            return true
        }

        override fun scripts(skillDir: String): List<ScriptState> {
            val p = port
            // Network counts as on only when the port reports Ready with network set; a null port
            // or any other status gives false.
            val network = (p?.status() as? SandboxStatus.Ready)?.network == true
            // With no port the manifest is empty, so no scripts are listed; each script's runnable
            // flag and reason come from effectiveRunnable with the network state above.
            return p?.scriptManifest(skillDir).orEmpty().map { s ->
                val (r, reason) = ScriptManifest.effectiveRunnable(s, network)
                ScriptState(s.file, r, reason)
            }
        }
    }

    override val folds = true

    /**
     * False whenever there is no port, because runner is then null.
     */
    fun available(): Boolean = runner?.available() == true

    /** Maps the sandbox's state onto the capability status. */
    override fun status(): CapabilityStatus = when (val s = port?.status()) {
        null -> CapabilityStatus.Unavailable("no sandbox")
        is SandboxStatus.Ready -> CapabilityStatus.Available
        is SandboxStatus.NotInstalled -> CapabilityStatus.Degraded("not installed")
        is SandboxStatus.Installing -> CapabilityStatus.Degraded(s.step)
        is SandboxStatus.Unsupported -> CapabilityStatus.Unavailable(s.reason)
        is SandboxStatus.Broken -> CapabilityStatus.Unavailable(s.reason)
    }

    override fun tools(): List<AgentTool> = SandboxGroup.tools

    /**
     * For example, with the sandbox available, a task mentioning "/workspace/notes.txt" preloads,
     * while one without that path does not.
     */
    override fun preload(task: String) = available() && task.contains("/workspace/")

    override fun sections(env: PromptEnv): List<String> {
        // Adds no section when the capability isn't open in env, or when none of the six tools was
        // offered.
        if (!env.isOpen(id) || SandboxGroup.tools.none { it.name in env.offered }) return emptyList()
        // Status and network are only read from a usable sandbox; otherwise it reads as not installed.
        val p = port?.takeIf { available() }
        return listOf(env.gate(section(p?.status() ?: SandboxStatus.NotInstalled, p?.networkAllowed() == true)))
    }

    override fun onTaskStart(ctx: ToolContext) {
        // Without this registration, sandboxRunner and sandboxAvailable read null and false for
        // the task.
        ctx.set(KEY, this)
    }

    /**
     * A new guard per call, so its failure count and time budget start from zero.
     */
    override fun guard(): OffScreenGuard = SandboxGuard()

    /**
     * Built once at construction and shared by every tool call through the context; null when
     * there is no port.
     */
    val runner: SandboxTools? = port?.let {
        val p = it
        SandboxTools(
            p,
            workspace,
            visionEnabled,
            onCommand = onCommand,
            onProgress = onProgress,
            onPreparing = onPreparing,
            onScript = onScript,
        )
    }

    companion object {
        val KEY = CapabilityKey<SandboxCapability>("sandbox")

        const val NETWORK_OFF = "off. Commands cannot reach the internet (no pip/npm/apk installs, no downloads). If the task really needs the network, tell the user they can turn on \"Allow scripts to go online\" (允许脚本联网) in Hana's settings."
        const val NETWORK_ON = "on. The user allowed the sandbox to use the network; anything you send out leaves the phone, so only fetch what the task needs."
        const val PREPARING = "The environment is still being set up in the background. The first tool call waits for it (up to about two minutes); if it is still not ready, the tool says so."

        /** The sandbox prompt section, with the network state filled in and a setup note while it isn't ready. */
        fun section(status: SandboxStatus, network: Boolean): String {
            // Fills the {{network}} placeholder in the prompt template with one of the two network
            // texts.
            val base = Prompts.capability("sandbox").replace("{{network}}", if (network) NETWORK_ON else NETWORK_OFF)
            // For example, an Installing status gives the base text plus a "- " line carrying the
            // setup note.
            return if (status is SandboxStatus.Ready) base else "$base\n- $PREPARING"
        }
    }
}

/**
 * Null when no capability was registered for the task, or when it has no port.
 */
internal val ToolContext.sandboxRunner: SandboxTools? get() = get(SandboxCapability.KEY)?.runner

internal fun ToolContext.sandboxAvailable(): Boolean = get(SandboxCapability.KEY)?.available() == true
