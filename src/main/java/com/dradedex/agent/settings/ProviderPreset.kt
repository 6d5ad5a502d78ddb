package com.dradedex.agent.settings

import com.dradedex.agent.core.model.Capabilities

/**
 * 服务商预设。[kind] 是 wire 协议，[capabilities] 是该服务商的默认能力。
 *
 * [familyTokens]：模型 id 的家族归属 token；为空表示不声明家族。
 */
data class ProviderPreset(
    val label: String,
    val kind: ProviderConfig.Kind,
    val baseUrl: String,
    val capabilities: Capabilities,
    val sessionHeader: String? = null,
    /**
     * 自托管 / 局域网服务。按域名匹配（[ProviderPresets.forHost]）时排除此类预设；
     * 按 baseUrl 匹配（[ProviderPresets.forBaseUrl]）不受影响。
     */
    val selfHosted: Boolean = false,
    /**
     * 家族归属 token。[ProviderPresets.custom] 留空。
     */
    val familyTokens: List<String> = emptyList(),
)
