/*
 * Answers lookups on the directed edges leaving a node, choosing a normal or recovery branch, and
 * flags macro steps as irreversible by keyword matching. Nodes are keyed by id, and edges
 * reference them by fromNodeId.
 */
package com.dradedex.agent.core.route

import com.dradedex.agent.core.action.MacroStep
import kotlinx.serialization.Serializable

@Serializable
data class RouteGraph(
    val graphId: String,
    val intentKeyword: String,
    val initialNodeId: String,
    val nodes: Map<String, RouteGraphNode>,
    val edges: List<RouteGraphEdge>,
    val successCount: Int = 1
) {
    fun findNextStep(currentNodeId: String, preferRecovery: Boolean = false): RouteGraphEdge? {
        val outgoing = edges.filter { it.fromNodeId == currentNodeId }
        
        // For example, with outgoing edges [recovery A, normal B], true returns A and false
        // returns B. With only A, both return A. With no outgoing edges, the result is null.
        return if (preferRecovery) {
            // 优先走 Recovery 路径，没有则取第一条出边
            outgoing.firstOrNull { it.isRecoveryBranch } ?: outgoing.firstOrNull()
        } else {
            // 优先走非 Recovery 路径，没有则取第一条出边
            outgoing.firstOrNull { !it.isRecoveryBranch } ?: outgoing.firstOrNull()
        }
    }

    fun hasRecoveryBranch(currentNodeId: String): Boolean {
        return edges.any { it.fromNodeId == currentNodeId && it.isRecoveryBranch }
    }

    /**
     * 在多分支图中解析特定分支出边
     */
    fun findNormalEdge(fromNodeId: String): RouteGraphEdge? {
        return edges.find { it.fromNodeId == fromNodeId && !it.isRecoveryBranch }
    }

    /**
     * 在多分支图中解析特定分支纠偏出边
     */
    fun findRecoveryEdge(fromNodeId: String): RouteGraphEdge? {
        return edges.find { it.fromNodeId == fromNodeId && it.isRecoveryBranch }
    }

    /**
     * 判断是否为不可逆动作（工具名或参数中包含支付、删除等关键词）
     */
    fun isIrreversibleAction(action: MacroStep): Boolean {
        val toolLower = action.tool.lowercase()
        // Matching runs on the lowercased text form of the args, so keys and values both count.
        // Any substring hit matches, so "repay" matches "pay".
        val argsLower = action.args.toString().lowercase()
        
        return toolLower.contains("pay") || toolLower.contains("delete") || toolLower.contains("transfer") ||
               argsLower.contains("pay") || argsLower.contains("delete") || argsLower.contains("confirm_order")
    }
}
