package com.dradedex.agent.core.prompt

import kotlin.text.Regex

/**
 * 回传给模型的文本条目，从 feedback/ 下的 .md 文件读取。
 *
 * .md 格式：
 *   - 第一个 `## key` 之前的内容整段丢弃
 *   - 每个 `## key` 开始一个条目；下一个 `## key` 出现，或文件结束，条目结束
 *   - key 即标题里的文本；不同文件出现重复 key 时抛错
 */
object Feedback {
  /** 扫描清单：feedback/ 下要读取的 .md 文件名 */
  val FILES: List<String> = listOf("tools", "loop")

  /**
   * A heading must be exactly "## " plus lowercase letters, digits, "_" or "."; "## Foo" or a
   * trailing space stays body text.
   */
  private val HEADING = Regex("""^## ([a-z0-9_.]+)$""")

  /**
   * Built once, on first access. A key repeated in one file or across files fails check with
   * IllegalStateException.
   */
  private val entries: Map<String, String> by lazy {
    buildMap {
      for (file in FILES) for ((k, v) in parse(Prompts.read("feedback/$file.md"))) {
        check(put(k, v) == null) { "duplicate feedback key $k" }
      }
    }
  }

  /** 解析 .md 体：返回 (key, raw body) 序列，序内顺序即文档顺序 */
  fun parse(text: String): List<Pair<String, String>> {
    val out = mutableListOf<Pair<String, String>>()
    var key: String? = null
    val buf = mutableListOf<String>()
    fun flush() {
      // Trims only leading and trailing newlines, so blank edge lines go but indentation stays.
      key?.let { out.add(it to buf.joinToString("\n").trim('\n')) }
      buf.clear()
    }
    for (line in text.lines()) {
      val m = HEADING.matchEntire(line)
      if (m != null) {
        flush()
        key = m.groupValues[1]
      } else if (key != null) {
        buf.add(line)
      }
    }
    flush()
    return out
  }

  /** 取回一条填充后的回传文本（无占位符变量） */
  operator fun get(key: String): String = Prompts.fill(raw(key), emptyMap())

  /** 取回一条回传文本，并用 vars 填充其中的占位符 */
  fun format(key: String, vararg vars: Pair<String, Any?>): String = Prompts.fill(raw(key), vars.toMap())

  /** 是否存在该 key 的条目 */
  fun has(key: String): Boolean = key in entries

  /** 键以 prefix 开头的全部条目，键去掉该前缀 */
  fun section(prefix: String): Map<String, String> =
    entries.filterKeys { it.startsWith(prefix) }.mapKeys { it.key.removePrefix(prefix) }

  val keys: Set<String>
    get() = entries.keys

  /**
   * An unknown key throws IllegalStateException.
   */
  private fun raw(key: String): String =
    entries[key] ?: error("missing feedback $key")
}
