/*
 * Loads templates from classpath resources under prompts/ and caches the trimmed text per relative
 * path. The name helpers map to a subfolder and .md file and then call read, while tool also
 * passes the text through fill.
 */
package com.dradedex.agent.core.prompt

import java.util.concurrent.ConcurrentHashMap

/**
 * 从资源目录 `prompts/` 加载 prompt 模板，并用 `{{key}}` 插值。
 *
 * 所有读取都带缓存；占位变量必须全部填值，否则快速失败，
 * 这样漏掉一个本该动态的变量不会悄悄渲染成字面量 `{{x}}`。
 */
object Prompts {
    /**
     * If the resource is missing, the error is thrown inside getOrPut, so nothing is cached and a
     * later call tries the load again.
     */
    private val cache = ConcurrentHashMap<String, String>()

    /** 按相对于 prompts/ 的路径读一份模板，缓存起来。 */
    fun read(path: String): String = cache.getOrPut(path) {
        Prompts::class.java.getResourceAsStream("/prompts/$path")
            ?.bufferedReader()?.use { it.readText() }?.trim()
            ?: error("missing prompts/$path")
    }

    // ── 路径辅助器：把“读哪份模板”收拢到一处 ──
    fun system(name: String): String = read("system/$name.md")
    fun capability(name: String): String = read("capabilities/$name.md")
    fun role(name: String): String = read("roles/$name.md")
    fun entry(tool: String): String = read("entries/$tool.md")

    /** 读一份用 `{{key}}` 占位的工具 prompt 模板，并把变量填上。 */
    fun tool(file: String, vararg vars: Pair<String, Any?>): String =
        fill(read("tools/$file.md"), mapOf(*vars))

    /**
     * Only lowercase letters, digits and underscores match, so {{Name}} passes through unchecked.
     */
    private val PLACEHOLDER = Regex("""\{\{([a-z0-9_]+)\}\}""")

    /**
     * 把 `{{key}}` 替换为 [vars] 里对应的值。模板里没填全就快速失败，
     * 让漏掉的变量是有声的配置错误，而不是把 `{{key}}` 字面量发给模型。
     */
    fun fill(template: String, vars: Map<String, Any?>): String =
        PLACEHOLDER.replace(template) { m ->
            val key = m.groupValues[1]
            check(key in vars) { "unfilled placeholder {{$key}} in: ${template.take(80)}" }
            // A key that is present but maps to null renders as the text null.
            vars[key].toString()
        }
}
