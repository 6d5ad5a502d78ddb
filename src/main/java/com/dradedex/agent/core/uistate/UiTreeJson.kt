package com.dradedex.agent.core.uistate

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * The full JSON form of a snapshot's trees: `{windows:[{id,type,layer,…,nodes:[…]}]}`. Absent
 * texts and false flags are left out; nodes are pruned first when [prune] is set and the screen
 * size is known.
 */
object UiTreeJson {

    fun windows(s: ScreenSnapshot, prune: Boolean = true): JsonObject = buildJsonObject {
        putJsonArray("windows") {
            for (w in s.windows) addJsonObject {
                put("id", w.id)
                put("type", w.type)
                put("layer", w.layer)
                w.title?.let { put("title", it) }
                w.packageName?.let { put("pkg", it) }
                if (w.active) put("active", true)
                if (w.focused) put("focused", true)
                val nodes = if (prune && s.width > 0 && s.height > 0) {
                    w.nodes.mapNotNull { UiTreePruner.pruneTree(it, s.width, s.height) }
                } else w.nodes
                put("nodes", JsonArray(nodes.map { node(it) }))
            }
        }
    }

    fun node(n: UiTreeNode): JsonObject = buildJsonObject {
        put("role", n.role)
        n.ref?.let { put("ref", it) }
        n.text?.let { put("text", it) }
        n.description?.let { put("desc", it) }
        n.hintText?.let { put("hint", it) }
        n.resourceId?.let { put("id", it) }
        putJsonArray("bounds") { n.bounds.forEach { add(it) } }
        if (n.clickable) put("clickable", true)
        if (n.editable) put("editable", true)
        if (n.scrollable) put("scrollable", true)
        if (n.checkable) put("checkable", true)
        if (n.checked) put("checked", true)
        if (n.selected) put("selected", true)
        if (!n.enabled) put("enabled", false)
        if (n.focused) put("focused", true)
        if (n.secret) put("secret", true)
        if (n.wheel) put("wheel", true)
        if (n.children.isNotEmpty()) put("children", JsonArray(n.children.map { node(it) }))
    }
}
