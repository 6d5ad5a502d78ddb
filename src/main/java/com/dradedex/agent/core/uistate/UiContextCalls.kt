package com.dradedex.agent.core.uistate

import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDispatcher
import com.dradedex.agent.core.tool.ToolExecution

// The call forms of the context accessors in UiContext.kt that some callers use.

fun getInterfaces(tools: ToolDispatcher): Interfaces = tools.interfaces

fun getScreen(ctx: ToolContext): ScreenPort = ctx.screen

@JvmName("screenOf")
fun ToolContext.getScreen(): ScreenPort = screen

fun getLastSnapshot(ctx: ToolContext): ScreenSnapshot? = ctx.lastSnapshot

@JvmName("lastSnapshotOf")
fun ToolContext.getLastSnapshot(): ScreenSnapshot? = lastSnapshot

internal fun ToolContext.action(r: ActionResult): ToolExecution = action(this, r)

fun ScreenSnapshot.screenText(): String = screenText(this)
