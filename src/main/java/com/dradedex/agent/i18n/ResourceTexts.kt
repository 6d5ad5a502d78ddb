/*
 * Resolves string and plural ids through a Resources supplier that is invoked anew on every
 * lookup.
 */
package com.dradedex.agent.i18n

import android.content.res.Resources

class ResourceTexts(private val resources: () -> Resources) : UiTexts {
    override fun string(id: Int, args: Array<out Any?>): String {
        val r = resources()
        return if (args.isEmpty()) r.getString(id) else r.getString(id, *args)
    }

    override fun plural(id: Int, count: Int, args: Array<out Any?>): String {
        val r = resources()
        // Without args, count itself fills the plural's format argument.
        return if (args.isEmpty()) r.getQuantityString(id, count, count)
        else r.getQuantityString(id, count, *args)
    }
}
