/*
 * Helpers shared by the guide lookup tools: JSON schema pieces for tool parameters, a search that
 * turns catalog matches into a result list, and a reader that returns one guide or attachment.
 * Both matches and read need ctx.config.skills to be set, and both pass an among set to the
 * catalog that limits which guides can be returned. read asks the catalog for a view first and
 * adds script states only for non-personal guides while the scripts service is ready.
 */
package com.dradedex.agent.core.general

import com.dradedex.agent.core.knowledge.GuideView
import com.dradedex.agent.core.knowledge.toolsNote
import com.dradedex.agent.core.skills.PersonalSkills
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.fail
import com.dradedex.agent.core.tool.ok
import com.dradedex.agent.core.tool.str

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Schema for read's file_path argument; when the caller leaves it out, read passes null to
 * catalog.view.
 */
internal val FILE_PATH =
  str("Optional relative path of an attachment listed in files, e.g. references/stations.md.")

/** Schema for a short search phrase of 1 to 200 characters. */
internal fun query(description: String): JsonObject = buildJsonObject {
  put("type", "string")
  put("description", description)
  put("minLength", 1)
  put("maxLength", 200)
}

/** Lists the guides of the given [kind] matching [query], limited to [among]. */
internal fun matches(ctx: ToolContext, query: String, kind: String?, among: Set<String>): ToolExecution {
  // The !! throws if no skill catalog is configured.
  val list = ctx.config.skills!!.find(query, kind, among = among)
  return ok {
    put(
      "matches",
      JsonArray(
        list.map { info ->
          buildJsonObject {
            put("name", info.name)
            put("display", info.display)
            put("kind", info.kind)
            put("description", info.description)
          }
        }
      ),
    )
  }
}

/**
 * Reads one guide, or one of its attachments, and reports the state of its scripts when the
 * bundled scripts are ready.
 */
internal suspend fun read(a: Args, ctx: ToolContext, among: Set<String>): ToolExecution {
  val name = a.str("name", max = 200)!!
  val filePath = a.str("file_path", max = 500)
  val catalog = ctx.config.skills!!
  val scripts = ctx.scripts
  // Readiness is checked once up front, and a null scripts service counts as not ready.
  val ready = if (scripts == null) false else scripts.ready()
  // toolsNote gets true only when a scripts service exists and offered() returns true.
  return when (val view = catalog.view(name, filePath, toolsNote(scripts?.offered() == true), among)) {
    is GuideView.Failed -> fail(view.error, view.message)
    is GuideView.Found -> {
      // Personal guides have no bundled scripts.
      val source = if (view.info.kind == "personal") "" else catalog.scriptSource(view.info)
      // scripts!! cannot throw here because ready is false whenever scripts is null; personal
      // guides have an empty source, so they always get an empty list.
      val states = if (ready && source.isNotEmpty()) scripts!!.scripts(source) else emptyList()
      ok {
        put("name", view.info.name)
        put("kind", view.info.kind)
        put("file", view.file)
        put("content", view.content)
        put("truncated", view.truncated)
        put("files", JsonArray(view.info.files.map { JsonPrimitive(it) }))
        // A version is added only when a personal guide's first listed file is being shown and a
        // personal skill of that name is found.
        if (view.info.kind == "personal" && view.file == view.info.files.firstOrNull()) {
          ctx.config.personalSkills?.get(view.info.name)?.let { skill ->
            put("version", PersonalSkills.version(skill.markdown))
          }
        }
        // scriptSource and scripts are written together, and both keys are left out when no state
        // came back.
        if (states.isNotEmpty()) {
          put("scriptSource", source)
          put(
            "scripts",
            JsonArray(
              states.map { state ->
                buildJsonObject {
                  put("file", state.file)
                  put("runnable", state.runnable)
                  state.reason?.let { put("reason", it) }
                }
              }
            ),
          )
        }
      }
    }
  }
}
