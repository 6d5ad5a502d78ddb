/*
 * Turns a tool name into the form that LegacyNames rewrites it to, usable as a plain function.
 */
package com.dradedex.agent.task

import com.dradedex.agent.core.tool.LegacyNames

private class TaskRunCatalog(private val legacyNames: LegacyNames) : (String) -> String {
    override fun invoke(name: String): String {
        return legacyNames.rewrite(name)
    }
}
