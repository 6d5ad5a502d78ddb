/*
 * Hashes the system prompt plus each tool's name, description and schema into a short hex string,
 * so any edit to that static text changes the version.
 */
package com.dradedex.agent.core.prompt

import com.dradedex.agent.core.model.ToolSpec
import java.security.MessageDigest

object PromptVersion {
    /** 对完整静态前缀（系统提示词 + 工具 schema）算出的短指纹。 */
    fun of(system: String, tools: List<ToolSpec>): String {
        // Tools are appended in list order, so reordering the same tools also changes the
        // fingerprint.
        val material = buildString {
            append(system)
            for (t in tools) {
                append("\n\n")
                append(t.name)
                append('\n')
                append(t.description)
                append('\n')
                append(t.parametersJsonSchema)
            }
        }
        val digest = MessageDigest.getInstance("SHA-256").digest(material.toByteArray())
        // Keeps the first 6 digest bytes as 12 lowercase hex characters; a byte 0x0a becomes "0a".
        return digest.take(6).joinToString("") { "%02x".format(it) }
    }
}
