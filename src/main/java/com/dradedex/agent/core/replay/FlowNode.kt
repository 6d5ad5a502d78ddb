package com.dradedex.agent.core.replay

import kotlinx.serialization.Serializable

/**
 * Nós compostos do grafo de fluxo de uma macro. Branches e corpos de laço
 * podem aninhar outros nós.
 */
@Serializable
sealed interface FlowNode {

    /** Um passo plano dentro do grafo. */
    @Serializable
    data class Step(
        val tool: String,
        val argsJson: String = "{}",
        val expectText: String? = null,
        val expectGone: String? = null,
        val expectApp: String? = null,
        val waitStable: Boolean = false,
        val timeoutMs: Long = 5000
    ) : FlowNode

    /** Executa [thenBranch] se [condition] holds, senão [elseBranch].
     * Branches podem aninhar outros nós. */
    @Serializable
    data class If(
        val condition: MacroPredicate,
        val thenBranch: List<FlowNode>,
        val elseBranch: List<FlowNode> = emptyList()
    ) : FlowNode

    /** Repete [body] até [stopCondition] holds ou [maxIterations]/[timeoutMs]
     * esgotarem, o que vier primeiro. Sempre há os dois tetos ao mesmo
     * tempo — nunca "só até a condição" sem limite. */
    @Serializable
    data class RepeatUntil(
        val stopCondition: MacroPredicate,
        val body: List<FlowNode>,
        val maxIterations: Int = DEFAULT_LOOP_MAX_ITERATIONS,
        val timeoutMs: Long = DEFAULT_LOOP_TIMEOUT_MS
    ) : FlowNode

    /** Toca um candidato clicável entre [texts] (com [resourceIdHints] como
     * dica), sem fixar um nó concreto. [fallbackBack] (desligado por padrão)
     * indica se deve voltar quando não houver candidato utilizável. */
    @Serializable
    data class TapMatching(
        val texts: List<String>,
        val resourceIdHints: List<String> = emptyList(),
        val fallbackBack: Boolean = false
    ) : FlowNode

    /**
     * Nested nodes can use these constants as default arguments without qualification. Other code
     * reaches them as FlowNode.DEFAULT_LOOP_MAX_ITERATIONS and so on.
     */
    companion object {
        /** Defaults de [RepeatUntil]. */
        const val DEFAULT_LOOP_MAX_ITERATIONS = 8
        /**
         * This is a Long because it is the default for RepeatUntil.timeoutMs, which is a Long. It
         * is in milliseconds, so 15_000L is 15 seconds.
         */
        const val DEFAULT_LOOP_TIMEOUT_MS = 15_000L

        /** Tetos duros independentes das entradas de cada nó. */
        const val MAX_LOOP_ITERATIONS = 20
        /**
         * The defaults stay within these caps: 8 of 20 iterations and 15 of 30 seconds. A node
         * built without explicit limits therefore already fits under both ceilings.
         */
        const val MAX_LOOP_TIMEOUT_MS = 30_000L
    }
}
