/*
 * Declares the search_files tool, where only pattern is required, and runs the search inside the
 * sandbox workspace. A successful result's matches array becomes one text observation tagged with
 * the pattern. The tool is marked read-risk and parallel-safe.
 */
package com.dradedex.agent.core.cap.sandbox

import com.dradedex.agent.core.observation.Observation
import com.dradedex.agent.core.observation.Place
import com.dradedex.agent.core.prompt.Prompts
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.Concurrency
import com.dradedex.agent.core.tool.EvidenceLog
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.argStr
import com.dradedex.agent.core.tool.str
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** search_files —— 工作区内按正则 + glob 搜索。 */
object SearchFiles : SandboxTool {
  override val verb = Verb.SearchFiles
  override val label = "搜索文件"
  override val risk = Risk.Read
  override val concurrency = Concurrency.ParallelSafe
  override val def = ToolDef(
    "search_files", Prompts.tool("search_files"),
    mapOf(
      "pattern" to str("Regular expression to search for."),
      "path" to str("Directory or file to search (default /workspace)."),
      "glob" to str("Optional file name filter, e.g. *.csv or **/*.py."),
    ),
    listOf("pattern"),
  )

  /**
   * Throws if the context has no sandbox runner; the search runs on the IO dispatcher with the
   * workspace the runner supplies.
   */
  override suspend fun execute(args: Args, context: ToolContext): ToolExecution =
    context.sandboxRunner!!.run { ws, _ -> withContext(Dispatchers.IO) { searchFiles(args, ws) } }

  override fun observations(obj: JsonObject, execution: ToolExecution, log: EvidenceLog): List<Observation> {
    if (!ok(execution)) return emptyList()
    val matches = execution.content["matches"] as? JsonArray
    // Each match becomes a file:line: text line, so {file: a.py, line: 3, text: foo} gives a.py:3:
    // foo. A missing field prints as null, and a missing or non-array matches yields nothing.
    val text = matches?.joinToString("\n") { m ->
      val o = m as? JsonObject
      "${(o?.get("file") as? JsonPrimitive)?.contentOrNull}:${(o?.get("line") as? JsonPrimitive)?.contentOrNull}: " +
          "${(o?.get("text") as? JsonPrimitive)?.contentOrNull}"
    } ?: return emptyList()
    // The place label keeps at most 100 pattern characters.
    return listOf(output(text, Place.command("search_files「${argStr(obj, "pattern")?.take(100)}」")))
  }
}
