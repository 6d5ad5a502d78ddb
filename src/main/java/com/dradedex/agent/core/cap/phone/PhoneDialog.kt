/*
 * Reads the current screen as text, picks the window most likely to be a dialog, and reports that
 * window's visible text and tappable buttons. When a button label is given, it taps that button
 * through a nested phone_tap call. Windows are sorted by layer and the chosen window's node trees
 * are walked recursively to collect texts and (label, ref) pairs. The dismissal pair holds either
 * an error code or the tap result, never both, and the JSON result is built from it.
 */
package com.dradedex.agent.core.cap.phone

import com.dradedex.agent.core.model.Part
import com.dradedex.agent.core.observation.Untrusted
import com.dradedex.agent.core.prompt.Prompts
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.str
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.uistate.session
import com.dradedex.agent.core.uistate.UiTreeNode

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object PhoneDialog : PhoneTool {
    override val verb = Verb.PhoneDialog
    override val risk = Risk.Write
    override val composite = true
    override val label = "检查弹窗"
    override val def = ToolDef(
        name = "phone_dialog",
        description = Prompts.tool("phone_dialog"),
        parameters = mapOf(
            "buttonText" to str("Optional exact visible button label to dismiss the dialog."),
        ),
    )

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution = ctx.session.textOnly {
        ctx.session.observe(withImage = false)
        // lastSnapshot is read right after observe; when it is null, the whole call ends with
        // read_failed.
        val snapshot = ctx.session.lastSnapshot ?: return@textOnly fail("read_failed")
        // Highest layer first, so firstOrNull takes the topmost match and windows.first() is the
        // top window overall.
        val windows = snapshot.windows.sortedByDescending { it.layer }
        // Topmost window holding a dialog node, an active system window, or the top one of several app windows.
        val dialog = windows.firstOrNull { window ->
            window.nodes.any { it.containsDialog() } ||
                (window.type == "system" && window.active && window.nodes.isNotEmpty()) ||
                (
                    window.type == "application" &&
                        windows.count { it.type == "application" } > 1 &&
                        window == windows.first()
                    )
        }
        val texts = mutableListOf<String>()
        val buttons = mutableListOf<Pair<String, String>>()
        // With no dialog, both lists stay empty and the result reports found false with empty text
        // and buttons.
        dialog?.nodes?.forEach { it.visit(texts, buttons) }

        val requested = a.str("buttonText", max = 100)
        // Null when buttonText is absent, which leaves ok true; otherwise first is an error code
        // and second is the tap result.
        val dismissal: Pair<String?, JsonObject?>? = requested?.let { text ->
            if (dialog == null) return@let "dialog_not_found" to null
            // Matching counts every collected button, so two clickable "OK" nodes give
            // ambiguous_button, even though the output list shows only one "OK".
            val matches = buttons.filter { it.first.equals(text, ignoreCase = true) }
            if (matches.size != 1) return@let (if (matches.isEmpty()) "button_not_found" else "ambiguous_button") to null
            // A missing sub runner or a null content both end as actions_unavailable; the
            // snapshotId is sent with the ref.
            val result = ctx.sub?.run(
                Part.ToolCall(
                    "${ctx.callId}.dismiss",
                    "phone_tap",
                    buildJsonObject {
                        put("ref", matches.single().second)
                        put("snapshotId", snapshot.snapshotId)
                    }.toString(),
                ),
            )?.content
                ?: return@let "actions_unavailable" to null
            null to result
        }

        ToolExecution(
            buildJsonObject {
                // True with no request, false on any error, and with a tap only when its result
                // has ok exactly true.
                put(
                    "ok",
                    dismissal?.first == null &&
                        (dismissal?.second?.let { it["ok"] == JsonPrimitive(true) } ?: true),
                )
                put("found", dialog != null)
                put("snapshotId", snapshot.snapshotId)
                dialog?.let {
                    put("title", it.title)
                    put("packageName", it.packageName)
                }
                // Duplicate lines are removed before joining.
                put("text", Untrusted.wrapWithin(texts.distinct().joinToString("\n"), 8000))
                put(
                    "buttons",
                    JsonArray(
                        buttons.distinctBy { it.first }.map { (text, ref) ->
                            buildJsonObject {
                                put("text", text)
                                put("ref", ref)
                            }
                        },
                    ),
                )
                dismissal?.first?.let { put("error", it) }
                dismissal?.second?.let { put("action", it) }
            },
        )
    }

    /**
     * Searches the whole subtree, so a nested node whose role contains "Dialog", such as
     * "AlertDialog", marks the window.
     */
    private fun UiTreeNode.containsDialog(): Boolean =
        role.contains("Dialog", ignoreCase = true) || children.any { it.containsDialog() }

    private fun UiTreeNode.visit(
        texts: MutableList<String>,
        buttons: MutableList<Pair<String, String>>,
    ) {
        // A secret node adds no text or button, but its children are still visited below.
        if (!secret) {
            text?.takeIf(String::isNotBlank)?.let(texts::add)
            // The local copy lets the null check smart-cast ref.
            val ref = ref
            if (clickable && ref != null) {
                // Label is the non-blank text, else the non-blank description; a node with neither
                // is skipped.
                listOfNotNull(text, description).firstOrNull(String::isNotBlank)?.let { buttons.add(it to ref) }
            }
        }
        children.forEach { it.visit(texts, buttons) }
    }
}
