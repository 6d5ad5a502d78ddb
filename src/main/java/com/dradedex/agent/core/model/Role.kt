package com.dradedex.agent.core.model

import kotlinx.serialization.Serializable

/** Conversation roles. */
@Serializable
enum class Role { System, User, Assistant, Tool }
