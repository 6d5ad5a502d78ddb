/*
 * Builds the tool set of one task run and the legacy-name lookups that go with it. toolDispatcher
 * packs the shared settings into a ToolConfig. It wraps the phone, web and sandbox capabilities as
 * providers, followed by one provider per MCP connection. It then hands the providers, the config
 * and the four name tables to RunAssembler. legacyNames joins those same tables with an index of
 * every known tool, including the speculative phone verbs, and recordedTools uses that to resolve
 * names over the current tools.
 */
package com.dradedex.agent.core.assembly

import com.dradedex.agent.core.cap.mcp.McpConnection
import com.dradedex.agent.core.cap.phone.AppPacing
import com.dradedex.agent.core.cap.phone.PhoneCapability
import com.dradedex.agent.core.cap.phone.PhoneGroup
import com.dradedex.agent.core.cap.sandbox.SandboxCapability
import com.dradedex.agent.core.cap.sandbox.SandboxGroup
import com.dradedex.agent.core.cap.sandbox.SandboxPort
import com.dradedex.agent.core.cap.web.PagePacing
import com.dradedex.agent.core.cap.web.WebCapability
import com.dradedex.agent.core.cap.web.WebGroup
import com.dradedex.agent.core.cap.web.WebPort
import com.dradedex.agent.core.child.ChildRunHost
import com.dradedex.agent.core.general.GeneralGroup
import com.dradedex.agent.core.knowledge.GuideCatalog
import com.dradedex.agent.core.memory.MemoryStore
import com.dradedex.agent.core.memory.ProfileStore
import com.dradedex.agent.core.memory.TaskMemoryStore
import com.dradedex.agent.core.memory.TemporalFactGraph
import com.dradedex.agent.core.memory.UserUtterances
import com.dradedex.agent.core.record.RunRecords
import com.dradedex.agent.core.replay.ShadowMacroDef
import com.dradedex.agent.core.run.RunId
import com.dradedex.agent.core.run.RunSpec
import com.dradedex.agent.core.settings.SelfConfig
import com.dradedex.agent.core.skills.PersonalSkills
import com.dradedex.agent.core.tool.AgentTool
import com.dradedex.agent.core.tool.LegacyNames
import com.dradedex.agent.core.tool.ToolConfig
import com.dradedex.agent.core.tool.ToolDispatcher
import com.dradedex.agent.core.tool.ToolIndex
import com.dradedex.agent.core.trigger.ScheduleAdmin
import com.dradedex.agent.core.trigger.Scheduled
import com.dradedex.agent.core.trigger.TriggerDefinition
import com.dradedex.agent.core.uistate.IdleScroll
import com.dradedex.agent.core.uistate.PlacePace
import com.dradedex.agent.core.uistate.ScreenPort
import com.dradedex.agent.core.userscreen.UserScreenSource
import com.dradedex.agent.core.vision.ImageOps
import com.dradedex.agent.core.vision.VisionService
import com.dradedex.agent.core.workspace.WorkspacePathCheck

/**
 * The tool sets of one task — a thin shim over [RunAssembler], which walks the
 * [CapabilityProvider]s and applies the legacy-name tables below.
 */

/** Former name prefix of each capability group. */
private val FORMER_PREFIX: Map<String, String> = mapOf(
    "phone" to "",
    "web" to "browser_",
)

/** Screen verbs that moved under a new name: old verb to new verb. */
private val SCREEN_VERBS_MOVED: Map<String, String> = mapOf(
    "dump_elements" to "list_elements",
    "locate_on_screen" to "find_visually",
    "screen_description" to "describe",
    "check_screen" to "diagnose",
)

/** Renamed verbs, including the per-group screen verbs keyed by their prefixed new name. */
private val RENAMED: Map<String, String> =
    mapOf("web_wait_for" to "browser_wait") +
        SCREEN_VERBS_MOVED.flatMap { (old, new) ->
            listOf("phone", "web").map { prefix -> "${prefix}_$new" to old }
        }

/** Verbs folded into one or more current verbs. */
private val MOVED: Map<String, List<String>> =
    mapOf(
        "find_skills" to listOf("knowledge_search", "skill_search"),
        "skill_view" to listOf("knowledge_read", "skill_read"),
        "run_script" to listOf("run_bundled_script"),
        "report_barrier" to listOf("handle_obstacle"),
        "report_failure" to listOf("end_not_done"),
        "request_input" to listOf("ask_user"),
        "user_takeover" to listOf("hand_to_user"),
        "recall_screenshot" to listOf("view_past_screens"),
    ) +
        SCREEN_VERBS_MOVED.flatMap { (old, new) ->
            listOf("phone", "web").map { prefix -> "${prefix}_$old" to listOf("${prefix}_$new") }
        }

/** Retired verbs and what to do instead. */
private val RETIRED: Map<String, String> = mapOf(
    "finish" to "reply to the user with your answer as text, without calling any tool",
    "phone_ask_app_ai" to
        "read the app's own screens yourself (asking an app's built-in AI assistant is no longer available)",
)

/** Builds the dispatcher for one run from the phone, web, sandbox and MCP providers. */
fun toolDispatcher(
    screen: ScreenPort,
    visionEnabled: Boolean = false,
    skills: GuideCatalog? = null,
    recordFrames: Boolean = false,
    vision: VisionService? = null,
    web: WebPort? = null,
    workspacePath: ((String) -> WorkspacePathCheck?)? = null,
    webPacing: () -> PagePacing = { PagePacing.off },
    webPlacePace: (String) -> PlacePace = { host -> PlacePace.of(skills?.sitePace(host)) },
    webIdleScroll: () -> IdleScroll? = { null },
    appPacing: () -> AppPacing = { AppPacing.off },
    appPace: (String) -> PlacePace = { pkg -> PlacePace.of(skills?.appPace(pkg), pkg) },
    appIdleScroll: () -> IdleScroll? = { null },
    stableRefs: Boolean = false,
    inlineScreen: Boolean = false,
    adaptiveVision: Boolean = false,
    deepLinks: Boolean = false,
    memory: MemoryStore? = null,
    profile: ProfileStore? = null,
    utterances: UserUtterances? = null,
    conversationId: String? = null,
    sandbox: SandboxPort? = null,
    workspace: () -> String = { "default" },
    onSandboxCommand: (String) -> Unit = {},
    onSandboxProgress: (String) -> Unit = {},
    onSandboxPreparing: () -> Unit = {},
    onSandboxScript: ((String) -> Unit)? = null,
    imageOps: ImageOps? = vision?.ops,
    runSpec: RunSpec = RunSpec(RunId("legacy"), "legacy", "legacy"),
    mcpServers: List<McpConnection> = emptyList(),
    scheduleTrigger: ((TriggerDefinition) -> Scheduled)? = null,
    scheduleAdmin: ScheduleAdmin? = null,
    childHost: ChildRunHost? = null,
    userScreens: UserScreenSource? = null,
    personalSkills: PersonalSkills? = null,
    selfConfig: SelfConfig? = null,
    runRecords: RunRecords? = null,
    taskMemories: TaskMemoryStore? = null,
    factGraph: TemporalFactGraph? = null,
    shadowMacros: List<ShadowMacroDef> = emptyList(),
    compactUiTree: Boolean = false,
): ToolDispatcher {
    // Settings shared by every group go into one ToolConfig. The provider-specific inputs (deep
    // links, pacing, idle scroll, the web port and the sandbox callbacks) stay out of it and go to
    // the providers, and stableRefs goes to assemble. imageOps defaults to vision?.ops, so with no
    // vision service and no explicit imageOps it is null.
    val config = ToolConfig(
        visionEnabled = visionEnabled,
        skills = skills,
        recordFrames = recordFrames,
        vision = vision,
        inlineScreen = inlineScreen,
        adaptiveVision = adaptiveVision,
        memory = memory,
        profile = profile,
        utterances = utterances,
        conversationId = conversationId,
        imageOps = imageOps,
        scheduleTrigger = scheduleTrigger,
        scheduleAdmin = scheduleAdmin,
        runSpec = runSpec,
        childHost = childHost,
        userScreens = userScreens,
        personalSkills = personalSkills,
        selfConfig = selfConfig,
        runRecords = runRecords,
        taskMemoryStore = taskMemories,
        factGraph = factGraph,
        shadowMacros = shadowMacros,
        compactUiTree = compactUiTree,
    )
    // The built-in capabilities come first, the MCP server providers after them.
    val providers: List<CapabilityProvider> = listOf(
        object : CapabilityProvider {
            // The id "phone" matches the FORMER_PREFIX key whose former prefix is empty, so old
            // phone verbs carried no prefix. The id "web" below matches "browser_", and "sandbox"
            // has no entry in that table.
            override val id = "phone"
            // appPacing() and appIdleScroll() are called inside open, so their values are read
            // each time the provider is opened rather than when toolDispatcher runs. appPace is
            // handed over as a function and asked per package; with the default and no skills
            // catalog, appPace("x") gives PlacePace.of(null, "x"). The spec argument is not used,
            // since everything comes from captured parameters.
            override fun open(spec: RunSpec) =
                PhoneCapability(screen, deepLinks, appPacing(), appPace, appIdleScroll())
        },
        object : CapabilityProvider {
            override val id = "web"
            // This follows the same pattern as phone: webPacing() and webIdleScroll() are read at
            // open time, and webPlacePace is asked per host. web and workspacePath may both be
            // null here, since both default to null.
            override fun open(spec: RunSpec) =
                WebCapability(web, workspacePath, webPacing(), webPlacePace, webIdleScroll())
        },
        object : CapabilityProvider {
            override val id = "sandbox"
            // The workspace lambda itself is passed, not its result, so the sandbox can read the
            // current workspace name whenever it calls it. visionEnabled reaches the sandbox
            // directly as well as through the config.
            override fun open(spec: RunSpec) =
                SandboxCapability(
                    sandbox, workspace, visionEnabled, onSandboxCommand,
                    onSandboxProgress, onSandboxPreparing, onSandboxScript,
                )
        },
    ) + mcpServers.map(::McpClientProvider)
    // Providers keep list order: phone, web, sandbox, then the MCP servers in mcpServers order.
    // RENAMED maps a current prefixed name to its old verb, for example web_describe to
    // screen_description. MOVED maps an old name to its replacements, for example
    // phone_dump_elements to [phone_list_elements] and find_skills to both knowledge_search and
    // skill_search.
    return RunAssembler(providers).assemble(
        runSpec, config, stableRefs,
        FORMER_PREFIX, RENAMED, RETIRED, MOVED,
    )
}

/** The legacy-name table over the known tools. */
fun legacyNames(): LegacyNames = LegacyNames(
    builtin = knownTools(),
    formerPrefix = FORMER_PREFIX,
    renamed = RENAMED,
    retired = RETIRED,
    moved = MOVED,
)

/** An index over the current tools that resolves legacy names. */
fun recordedTools(): ToolIndex {
    // The table is built over knownTools, which includes PhoneGroup.speculativeTools, while the
    // index below covers only allTools. It is built once per call and captured by the resolver
    // lambda.
    val names = legacyNames()
    // The resolver hands each name it receives to names.resolve, so the prefix, renamed, retired
    // and moved tables all apply when a recorded name is looked up.
    return ToolIndex(allTools()) { names.resolve(it) }
}

/** Every group's current verbs: general, phone, web and sandbox. */
fun allTools(): List<AgentTool> =
    GeneralGroup.tools + PhoneCapability.tools() + WebGroup.tools + SandboxGroup.tools

/** [allTools] plus the speculative [PhoneGroup.speculativeTools] verbs. */
fun allKnownTools(): List<AgentTool> = allTools() + PhoneGroup.speculativeTools

/** [allKnownTools] as a name index. */
fun knownTools(): ToolIndex = ToolIndex(allKnownTools())

/** The names of [knownTools] plus `do_steps`. */
fun knownToolNames(): Set<String> = knownTools().names + "do_steps"
