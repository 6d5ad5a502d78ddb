package com.dradedex.agent.core.uistate.tools

/** The field a tool aims at: a screen element ref or a located point. */
internal sealed interface FieldAim {
    data class Ref(val ref: Pair<String, String?>?) : FieldAim
    /**
     * Point holds x and y; located may be null.
     */
    data class Point(val x: Int, val y: Int, val located: String?) : FieldAim
}
