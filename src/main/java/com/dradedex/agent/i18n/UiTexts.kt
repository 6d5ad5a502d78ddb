/*
 * Contract for resolving string and plural resource ids with format arguments.
 */
package com.dradedex.agent.i18n

interface UiTexts {
    fun string(id: Int, args: Array<out Any?>): String
    fun plural(id: Int, count: Int, args: Array<out Any?>): String
}
