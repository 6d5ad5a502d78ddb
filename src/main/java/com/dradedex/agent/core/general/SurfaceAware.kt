package com.dradedex.agent.core.general

import com.dradedex.agent.core.tool.AgentTool
import com.dradedex.agent.core.tool.ArgError
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.argStr
import com.dradedex.agent.core.tool.str
import com.dradedex.agent.core.uistate.focus

import kotlinx.serialization.json.JsonObject

/** A tool that operates on a runtime surface. The `surface` field is offered only when
 *  more than one screen is live. */
interface SurfaceAware : AgentTool {
    override fun def(ctx: ToolContext): ToolDef {
        val surfaces = ctx.focus.surfaces.map { it.id }
        // With fewer than two live surfaces the plain def is returned and no surface field is
        // offered.
        if (surfaces.size < 2) return def
        return ToolDef(
            def.name,
            def.description,
            def.props + ("surface" to str(SURFACE_NOTE, surfaces)),
            def.required
        )
    }

    override fun aimAt(input: JsonObject): String? = input.argStr("surface")

    /** Validates the asked surface against the surfaces live now. */
    @Throws(ArgError::class)
    fun checkSurface(args: Args, ctx: ToolContext) {
        // An absent surface passes without a check.
        val asked = args.str("surface") ?: return
        if (ctx.focus[asked] == null) {
            throw ArgError("surface", "must be one of ${ctx.focus.surfaces.joinToString("|") { it.id }}")
        }
    }

    companion object {
        const val SURFACE_NOTE = "Which screen this is about. Default: the screen your latest screen tool acted on."
    }
}
