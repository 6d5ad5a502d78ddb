package com.dradedex.agent.core.observation

/** What an observation records: a screen read, a program's output, a fact, a reply, the user's words. */
enum class ObsKind { Read, Output, Fact, Reply, UserSaid }
