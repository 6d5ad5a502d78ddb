package com.dradedex.agent.core.tool

import com.dradedex.agent.core.observation.Observation
import com.dradedex.agent.core.risk.GateTarget

import kotlinx.serialization.json.JsonObject

/**
 * A tool the agent can call. [name], [description] and [params] derive from [def];
 * the remaining members are per-tool facts with conservative defaults.
 */
interface AgentTool : ToolInfo {
  /** The shared identity: [name], [description] and [params] derive from this. */
  val def: ToolDef
  /**
   * Overriding [def] renames the tool; [promptFile] and [params] follow along unless they are
   * overridden too.
   */
  override val name: String get() = def.name
  val description: String get() = def.description
  override val label: String? get() = null
  val risk: Risk
  /** What the tool does, shared by its renamed and per-surface forms. */
  val verb: Verb
  override val capability: String? get() = null
  override val batchable: Boolean get() = false
  /** The definition for [ctx]; defaults to [def]. */
  fun def(ctx: ToolContext): ToolDef = def
  /** Whether this tool can run in [ctx] at all. Default: always. */
  fun available(ctx: ToolContext): Boolean = true
  /** Whether this tool is offered in [ctx]; defaults to [available]. */
  fun offered(ctx: ToolContext): Boolean = available(ctx)

  /** Observations a call contributes to [log]; none by default. */
  fun observations(
    o: JsonObject,
    r: ToolExecution,
    log: EvidenceLog
  ): List<Observation> = emptyList()

  /**
   * These flags default to false, so a tool opts in to each behaviour explicitly.
   */
  override val routable: Boolean get() = false
  val withScreens: Boolean get() = false
  val showsScreenAfter: Boolean get() = false
  val yieldsToSteer: Boolean get() = false
  val wideTarget: Boolean get() = false
  /**
   * Read by [writesScreen] and [readOnly]: an off-screen tool counts as neither.
   */
  val offScreen: Boolean get() = false

  /** Event-log role; null by default. */
  val entry: Entry? get() = null

  /**
   * Defaults to [name], so renaming a tool also changes the prompt file looked up.
   */
  val promptFile: String get() = name

  /** JSON schema of the parameters, taken from [def]'s spec. */
  val params: String get() = def.spec().parametersJsonSchema

  /** The aim of a call with args [o]; defaults to [capability]. */
  fun aimAt(o: JsonObject): String? = capability

  val composite: Boolean get() = false

  /** How calls of this tool may be scheduled. Default serial. */
  val concurrency: Concurrency get() = Concurrency.Serial

  val executableAsRead: Boolean get() = false

  val logged: Boolean get() = false
  fun logTarget(o: JsonObject, r: ToolExecution, ctx: ToolContext): String? = null
  fun logTyped(o: JsonObject, r: ToolExecution): String? = null

  /**
   * Fully qualified because this is the action package's Risk, not the tool-package Risk used by
   * [risk].
   */
  val approvalRisk: com.dradedex.agent.core.action.Risk? get() = null

  val gateTarget: GateTarget? get() = null

  val reportsEffect: Boolean get() = false

  /** Whether a sandbox script may call this tool, offered or not. Default false. */
  val sandboxCallable: Boolean get() = false

  /** Runs the tool with the validated args [a]. */
  suspend fun execute(a: Args, ctx: ToolContext): ToolExecution
}
