package com.dradedex.agent.core.general

/** Arg key for the surface selector. */
private const val SURFACE = "surface"
