/*
 * Gives UiTreeNode a read-only contentDescription alias for its description.
 */
@file:JvmName("UiTreePrunerKt")

package com.dradedex.agent.core.uistate

val UiTreeNode.contentDescription: String?
    get() = description
