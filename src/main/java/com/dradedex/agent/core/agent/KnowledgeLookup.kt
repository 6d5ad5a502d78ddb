/*
 * Sealed, so a when over App and Site needs no else.
 */
package com.dradedex.agent.core.agent

/**
 * 知识查询的范围：按 App 包名，或按网页 host。
 */
sealed interface KnowledgeLookup {
    data class App(val pkg: String) : KnowledgeLookup

    data class Site(val host: String) : KnowledgeLookup
}
