package com.dradedex.agent.core.cap.phone

import com.dradedex.agent.core.prompt.Prompts
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.ok
import com.dradedex.agent.core.tool.str
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** phone_list_apps — the launchable apps (package and name), and their copies in other users. */
object ListApps : PhoneTool {
    override val verb = Verb.Other
    override val label = "列出 App"
    override val risk = Risk.Read
    override val offScreen = true
    override val def = ToolDef(
        name = "phone_list_apps",
        description = Prompts.tool("phone_list_apps"),
        properties = mapOf("filter" to str("Optional text the app name or package must contain.")),
    )

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val filter = a.str("filter", max = 100)?.trim()
        fun keep(pkg: String, label: String) =
            filter == null || pkg.contains(filter, ignoreCase = true) || label.contains(filter, ignoreCase = true)
        val screen = ctx.phone.screen
        val apps = screen.listApps().filter { (pkg, label) -> keep(pkg, label) }
        val copies = screen.appCopies().filter { keep(it.packageName, it.label) }
        return ok {
            put("count", apps.size)
            put("apps", JsonArray(apps.map { (pkg, label) ->
                buildJsonObject { put("package", pkg); put("name", label) }
            }))
            if (copies.isNotEmpty()) put("copies", JsonArray(copies.map {
                buildJsonObject { put("package", it.packageName); put("name", it.label); put("user", it.userId) }
            }))
        }
    }
}
