@file:JvmName("AgentToolKt")

package com.dradedex.agent.core.tool

/** A non-read tool that acts on screen itself (neither off screen nor composite). */
val AgentTool.writesScreen: Boolean get() = risk != Risk.Read && !offScreen && !composite

/** A read tool that runs on screen itself (neither off screen nor composite). */
val AgentTool.readOnly: Boolean get() = risk == Risk.Read && !offScreen && !composite
