package com.dradedex.agent.core.replay

import kotlinx.serialization.Serializable

/**
 * 선언형 매크로 정의.
 *
 * [flow] 는 [FlowNode] 트리 (Step / TapMatching / If / RepeatUntil) 로 표현되며,
 * [instantiate] 가 placeholder 를 치환하고 상한을 clamp 해 [ShadowMacroPlan] 을 만든다.
 */
@Serializable
data class ShadowMacroDef(
    /** 매크로 식별자. */
    val id: String,
    /** 사람이 읽는 이름. */
    val name: String,
    /** 매크로 설명. */
    val description: String,
    /**
     * 필수 바인딩 파라미터 key 집합.
     * [instantiate] 시 args 에 key 가 없거나 blank 면 예외.
     * 예: `["quantity", "targetPackage"]` → [FlowNode.Step.argsJson] 내
     * `"{quantity}"` / `"{targetPackage}"` literal 이 value 로 교체.
     */
    val params: List<String> = emptyList(),
    /** 표본 크기. 디폴트 1. */
    val supportCount: Int = 1,
    /** parametrised flow. instantiate 시 placeholder 치환되어 사용됨. */
    val flow: List<FlowNode>,
    /** 최대 step 수. instantiate 시 1..[HARD_MAX_STEPS] 로 clamp. */
    val maxTotalSteps: Int = DEFAULT_MAX_STEPS,
    /** 최대 실행 시간. instantiate 시 500..[HARD_MAX_DURATION_MS] 로 clamp. */
    val maxDurationMs: Long = DEFAULT_MAX_DURATION_MS,
) {

    /**
     * The defaults (20 steps, 25 s) lie inside the hard limits, so they pass through instantiate
     * unchanged.
     */
    companion object {
        const val DEFAULT_MAX_STEPS = 20
        const val DEFAULT_MAX_DURATION_MS = 25_000L
        const val HARD_MAX_STEPS = 30
        const val HARD_MAX_DURATION_MS = 30_000L
    }

    /**
     * 메서드: [instantiate]
     * 기능: 바인딩 맵으로 [flow] 를 resolve 해서 [ShadowMacroPlan] 반환.
     *   각 문자열의 `{key}` placeholder 를 [args] 의 value 로 치환.
     *   [params] 중 누락/blank key 가 있으면 IllegalArgumentException.
     *   [args] 에 `maxSwipes` / `maxPopups` / `maxIterations` 키가 있으면 (이 순서로 우선)
     *   1..20 으로 coerce 해서 모든 [FlowNode.RepeatUntil.maxIterations] 의 override 로 사용.
     */
    fun instantiate(args: Map<String, String>): ShadowMacroPlan {
        // Only keys listed in params are validated. Extra args are still substituted. The check
        // runs before any rebuilding, so a failure yields no partial plan.
        for (key in params) {
            require(!args[key].isNullOrBlank()) {
                "Missing or blank macro parameter: $key"
            }
        }
        // maxSwipes/maxPopups/maxIterations 중 첫 번째 존재 값이 반복 횟수 override.
        val rawIterCap = args["maxSwipes"] ?: args["maxPopups"] ?: args["maxIterations"]
        // A non-numeric value becomes null here, so there is no override. A later key is not tried
        // either, because the fallback picks the first present string before parsing. For example,
        // "50" gives 20, "0" gives 1, and "abc" gives null.
        val iterCap = rawIterCap?.toIntOrNull()?.coerceIn(1, 20)
        // The same iterCap reaches every RepeatUntil, including ones nested in If branches and
        // loop bodies.
        val resolved = flow.map { node -> substituteNode(node, args, iterCap) }
        // Out-of-range limits are clamped rather than rejected. For example, maxTotalSteps 50
        // becomes 30 and 0 becomes 1, and maxDurationMs 100 becomes 500.
        return ShadowMacroPlan(
            macroId = id,
            macroName = name,
            flow = resolved,
            maxTotalSteps = maxTotalSteps.coerceIn(1, HARD_MAX_STEPS),
            maxDurationMs = maxDurationMs.coerceIn(500L, HARD_MAX_DURATION_MS),
        )
    }

    /** 메서드: [substituteNode] — Node 별 재귀 rebuild. placeholder 치환 + iter override. */
    private fun substituteNode(
        node: FlowNode,
        args: Map<String, String>,
        iterCap: Int?,
    ): FlowNode = when (node) {
        is FlowNode.Step -> node.copy(
            argsJson = replacePlaceholders(node.argsJson, args),
            expectText = node.expectText?.let { replacePlaceholders(it, args) },
            expectGone = node.expectGone?.let { replacePlaceholders(it, args) },
            expectApp = node.expectApp?.let { replacePlaceholders(it, args) },
        )
        is FlowNode.TapMatching -> node.copy(
            texts = node.texts.map { replacePlaceholders(it, args) },
            resourceIdHints = node.resourceIdHints.map { replacePlaceholders(it, args) },
        )
        is FlowNode.If -> node.copy(
            condition = substitutePredicate(node.condition, args),
            thenBranch = node.thenBranch.map { substituteNode(it, args, iterCap) },
            elseBranch = node.elseBranch.map { substituteNode(it, args, iterCap) },
        )
        is FlowNode.RepeatUntil -> node.copy(
            stopCondition = substitutePredicate(node.stopCondition, args),
            body = node.body.map { substituteNode(it, args, iterCap) },
            // override 가 없으면 노드 자체 값을 유지하되 동일 범위로 clamp.
            maxIterations = (iterCap ?: node.maxIterations)
                .coerceIn(1, 20),
            timeoutMs = node.timeoutMs.coerceIn(
                500L,
                30_000L,
            ),
        )
    }

    /** 메서드: [substitutePredicate] — Predicate 의 내부 문자열 치환. */
    private fun substitutePredicate(
        pred: MacroPredicate,
        args: Map<String, String>,
    ): MacroPredicate = when (pred) {
        is MacroPredicate.TextContains -> pred.copy(text = replacePlaceholders(pred.text, args))
        is MacroPredicate.TextAbsent -> pred.copy(text = replacePlaceholders(pred.text, args))
        is MacroPredicate.AnyTextContains ->
            pred.copy(texts = pred.texts.map { replacePlaceholders(it, args) })
        is MacroPredicate.PackageEquals ->
            pred.copy(packageName = replacePlaceholders(pred.packageName, args))
        is MacroPredicate.PackageContains ->
            pred.copy(substring = replacePlaceholders(pred.substring, args))
        is MacroPredicate.AnyResourceIdContains ->
            pred.copy(hints = pred.hints.map { replacePlaceholders(it, args) })
        is MacroPredicate.And ->
            pred.copy(predicates = pred.predicates.map { substitutePredicate(it, args) })
        is MacroPredicate.Or ->
            pred.copy(predicates = pred.predicates.map { substitutePredicate(it, args) })
        is MacroPredicate.Not ->
            pred.copy(predicate = substitutePredicate(pred.predicate, args))
    }

    private fun replacePlaceholders(raw: String, args: Map<String, String>): String {
        var out = raw
        // Keys are applied in map iteration order, and each pass also scans text inserted by
        // earlier values. A value containing "{otherKey}" is therefore replaced too if that key
        // comes later. Placeholders with no matching key stay literal.
        for ((key, value) in args) {
            out = out.replace("{$key}", value)
        }
        return out
    }
}
