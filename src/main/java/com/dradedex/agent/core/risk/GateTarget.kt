/*
 * Declares six enum constants, from Tap to Interact, naming gate targets.
 */
package com.dradedex.agent.core.risk

enum class GateTarget { Tap, FileControl, Enter, Key, Swipe, Interact }
