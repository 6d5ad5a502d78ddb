/*
 * Base class for per-family screen tools, where each subclass picks a base name and gets its real
 * tool name from family.tool(base). A tool is available only when the context's sessions contain
 * the family id and the subclass's usable hook also passes. Its prompt text is rendered with every
 * mirrored tool's family-specific name and the family's allowed key names. The companion builds a
 * family's fourteen tools in a fixed order.
 */
package com.dradedex.agent.core.uistate.tools

import com.dradedex.agent.core.prompt.Prompts
import com.dradedex.agent.core.tool.AgentTool
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.uistate.PressKeys
import com.dradedex.agent.core.uistate.ScreenFamily
import com.dradedex.agent.core.uistate.getSessions

abstract class ScreenTool(
    val family: ScreenFamily,
    val base: String,
) : AgentTool {
    final override val name = family.tool(base)
    override val capability get() = family.id
    /**
     * The screenshot, describe and find-visually verbs are never sandbox-callable, even when the
     * family itself allows sandbox calls.
     */
    override val sandboxCallable get() = family.sandboxCallable && verb !in IMAGE_VERBS
    /**
     * A base listed in the family's ownPrompts loads a prompt file named after the full tool name;
     * any other base shares the generic base-named file.
     */
    override val promptFile get() = if (base in family.ownPrompts) name else base
    final override fun available(ctx: ToolContext): Boolean = ctx.getSessions().containsKey(family.id) && usable(ctx)
    protected open fun usable(ctx: ToolContext) = true
    /**
     * Each mirrored base maps to this family's tool name, then "keys" is added, then the caller's
     * vars are appended after both.
     */
    protected fun describe(vararg vars: Pair<String, Any?>): String =
        Prompts.tool(promptFile, *(MIRRORED.map { it to family.tool(it) } + ("keys" to keyNames(family)) + vars).toTypedArray())
    override fun toString() = name

    companion object {
        private val IMAGE_VERBS = setOf(Verb.Screenshot, Verb.Describe, Verb.FindVisually)
        val MIRRORED = listOf("observe", "list_elements", "screenshot", "zoom_region", "describe",
            "find_visually", "tap", "scroll", "swipe", "type_text", "clear_text", "back", "press_key", "diagnose")
        /**
         * A null keys set on the family keeps every name in BY_NAME; otherwise only names whose
         * key value is in that set are joined.
         */
        fun keyNames(f: ScreenFamily) = PressKeys.BY_NAME.filterValues { f.keys == null || it in f.keys }.keys.joinToString()
        fun of(f: ScreenFamily): List<AgentTool> {
            val tools = listOf(Observe(f), ListElements(f), Screenshot(f), ZoomRegionTool(f),
                Describe(f), FindVisually(f), Tap(f), Scroll(f), Swipe(f), TypeText(f), ClearText(f),
                Back(f), PressKey(f), Diagnose(f))
            // Tool order must match MIRRORED
            check(tools.map { it.base } == MIRRORED)
            return tools
        }
    }
}
