package com.dradedex.agent.core.knowledge

/** The kinds of guides the knowledge index holds, in the order they are offered. */
object KnowledgeIndex {
    val KINDS: List<String> = (KNOWLEDGE_KINDS + SKILL_KINDS).toList()
}
