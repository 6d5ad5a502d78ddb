/*
 * Parses Markdown with commonmark, with the table and strikethrough extensions, and turns the
 * resulting tree into a list of MdBlock values whose inline text is a Compose AnnotatedString
 * carrying styles and link annotations. parse is the entry point, and any failure falls back to
 * the raw text as one paragraph. parseStreaming runs StreamingMarkdown.preview before parsing.
 * parseStreamingCached splits the text at the last blank line and reuses parsed results for the
 * earlier part from an LRU map shared across calls. toPlainText renders the blocks back into
 * marker-free text.
 */
package com.dradedex.agent.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle

import com.dradedex.agent.ui.theme.HanaColors
import com.dradedex.agent.ui.theme.lightColors

import org.commonmark.ext.gfm.strikethrough.Strikethrough
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension
import org.commonmark.ext.gfm.tables.TableBlock
import org.commonmark.ext.gfm.tables.TableCell
import org.commonmark.ext.gfm.tables.TableHead
import org.commonmark.ext.gfm.tables.TableRow
import org.commonmark.ext.gfm.tables.TablesExtension
import org.commonmark.node.BlockQuote
import org.commonmark.node.Code
import org.commonmark.node.Emphasis
import org.commonmark.node.FencedCodeBlock
import org.commonmark.node.HardLineBreak
import org.commonmark.node.Heading
import org.commonmark.node.HtmlBlock
import org.commonmark.node.HtmlInline
import org.commonmark.node.Image
import org.commonmark.node.IndentedCodeBlock
import org.commonmark.node.Link
import org.commonmark.node.LinkReferenceDefinition
import org.commonmark.node.ListBlock
import org.commonmark.node.ListItem
import org.commonmark.node.Node
import org.commonmark.node.OrderedList
import org.commonmark.node.Paragraph
import org.commonmark.node.SoftLineBreak
import org.commonmark.node.StrongEmphasis
import org.commonmark.node.Text
import org.commonmark.node.ThematicBreak
import org.commonmark.parser.Parser

/// commonmark AST → MdBlock 列表。
object MarkdownModel {

    /// 块级嵌套深度上限，超过后整个节点降级为纯文本段落。
    private const val MAX_DEPTH = 12

    /**
     * One parser instance is shared by every call on this object.
     */
    private val parser: Parser = Parser.builder()
        .extensions(listOf(TablesExtension.create(), StrikethroughExtension.create()))
        .build()

    // 解析抛异常或栈溢出时回退为原文纯文本段落。
    fun parse(markdown: String, styles: Styles = Styles.Light): List<MdBlock> {
        // StackOverflowError is an Error rather than an Exception, so deeply recursive input needs
        // its own catch to reach the plain-text fallback.
        return try { blocks(parser.parse(markdown), 0, styles) }
        catch (e: Exception) { plain(markdown) }
        catch (e: StackOverflowError) { plain(markdown) }
    }

    /**
     * 助手回复正在流式生长时使用：先经 StreamingMarkdown.preview 处理再解析。
     */
    fun parseStreaming(markdown: String, styles: Styles = Styles.Light): List<MdBlock> =
        parse(StreamingMarkdown.preview(markdown), styles)

    /**
     * 优化流式渲染：只对末尾正在生长的段落（Tail）做实时解析，前面的已稳定部分整体解析并走 LRU 缓存复用 AST。
     */
    fun parseStreamingCached(markdown: String, styles: Styles = Styles.Light): List<MdBlock> {
        // With no blank line there is no stable prefix, so the whole text goes through the
        // uncached streaming path.
        if (!markdown.contains("\n\n")) return parseStreaming(markdown, styles)
        
        // Example: for "a\n\nb\n\nc" the last "\n\n" starts at index 4, so stable is "a\n\nb" and
        // tail is "c". The two newlines themselves belong to neither part.
        val lastDouble = markdown.lastIndexOf("\n\n")
        val stable = markdown.substring(0, lastDouble)
        val tail = markdown.substring(lastDouble + 2)
        
        // 代码块保护：由于代码块内部允许换行，我们不在这里提取缓存，直接返回完整流式预览
        val backtickCount = stable.count { it == '`' }
        // An odd backtick count in the prefix, such as the three in "```\ncode", suggests an
        // unclosed fence. Splitting there would parse the fence and its continuation separately.
        if (backtickCount % 2 != 0) return parseStreaming(markdown, styles)

        // 已稳定部分整体解析：内含空行的围栏代码块、定义在其他段落的引用链接都保持完整
        val result = mutableListOf<MdBlock>()
        // The key joins the styles' hash code with the prefix text, so the same text rendered with
        // different Styles objects gets separate entries.
        val key = "${styles.hashCode()}:$stable"
        // Lookups run under the map's lock because an access-ordered LinkedHashMap reorders
        // entries on get as well as on put.
        val cached = synchronized(paragraphAstCache) { paragraphAstCache[key] }
        if (cached != null) {
            result.addAll(cached)
        } else {
            val block = parse(stable, styles)
            synchronized(paragraphAstCache) { paragraphAstCache[key] = block }
            result.addAll(block)
        }
        // A blank tail adds nothing, so only a non-blank tail is parsed and appended after the
        // cached blocks.
        if (tail.isNotBlank()) result.addAll(parseStreaming(tail, styles))
        return result
    }

    /**
     * LRU 缓存：已稳定的 Markdown 部分的 AST 可以长期复用，不受当前气泡生命周期约束。
     */
    private const val PARAGRAPH_CACHE_CAP = 128
    /**
     * The constructor's third argument true selects access order, so each read moves the entry to
     * the end and the head is always the least recently used entry.
     */
    private val paragraphAstCache = object : LinkedHashMap<String, List<MdBlock>>(32, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<MdBlock>>?): Boolean {
            // Returning true after an insert pushes the size past 128 evicts the eldest entry,
            // which keeps the map at no more than 128 entries.
            return size > PARAGRAPH_CACHE_CAP
        }
    }

    /// 去掉所有结构标记的纯文本。
    fun toPlainText(markdown: String): String = blocksText(parse(markdown)).trim()

    /**
     * Top-level blocks are joined with a blank line. List items recurse with a single newline so
     * their contents stay compact.
     */
    private fun blocksText(blocks: List<MdBlock>, sep: String = "\n\n"): String =
        blocks.mapNotNull { b ->
            when (b) {
                is MdBlock.Para -> b.text.text
                is MdBlock.Heading -> b.text.text
                is MdBlock.Code -> b.code
                is MdBlock.Quote -> blocksText(b.blocks).lines().joinToString("\n") { "> $it".trimEnd() }
                is MdBlock.ListBlock -> b.items.mapIndexed { i, item ->
                    val marker = b.start?.let { "${it + i}. " } ?: ""
                    // The marker is the list's start number plus the item index: with start 3 the
                    // second item gets "4. ", and its continuation lines are indented by three
                    // spaces. Bullet lists have a null start, so they get no marker and no indent.
                    marker + blocksText(item, "\n").lines()
                        .joinToString("\n" + " ".repeat(marker.length))
                }.joinToString("\n")
                is MdBlock.Table -> (listOf(b.header) + b.rows).joinToString("\n") { row ->
                    row.joinToString("\t") { it.text }
                }
                // Rules carry no text and are dropped by mapNotNull. Blank results are removed by
                // the filter that follows.
                MdBlock.Rule -> null
            }
        }
            .filter { it.isNotBlank() }
            .joinToString(sep)

    /**
     * Blank input yields no blocks rather than an empty paragraph.
     */
    private fun plain(s: String): List<MdBlock> =
        if (s.isBlank()) emptyList() else listOf(MdBlock.Para(AnnotatedString(s.trim())))

    // ── commonmark AST → AnnotatedString / MdBlock ─────────────────────────

    private fun children(n: Node): Sequence<Node> =
        generateSequence(n.firstChild) { it.next }

    private fun blocks(parent: Node, depth: Int, s: Styles): List<MdBlock> =
        children(parent).mapNotNull { block(it, depth, s) }.toList()

    private fun block(n: Node, depth: Int, s: Styles): MdBlock? {
        // Depth counts BlockQuote and list nesting from 0, so a node reached at depth 13 is
        // flattened to its plain text instead of being converted.
        if (depth > MAX_DEPTH) return MdBlock.Para(AnnotatedString(plainText(n)))
        return when (n) {
            is Paragraph -> MdBlock.Para(inlines(n, s))
            is Heading -> MdBlock.Heading(n.level, inlines(n, s))
            is FencedCodeBlock -> MdBlock.Code(
                language = n.info.orEmpty().trim(),
                code = n.literal.orEmpty().trimEnd(*charArrayOf())
            )
            is IndentedCodeBlock -> MdBlock.Code(
                language = "",
                code = n.literal.orEmpty().trimEnd(*charArrayOf())
            )
            // 原始 HTML 块：不执行不渲染，按字面文本给出，不把标签吞掉后丢失内容。
            is HtmlBlock -> MdBlock.Para(AnnotatedString(n.literal.orEmpty().trimEnd(*charArrayOf())))
            is BlockQuote -> MdBlock.Quote(blocks(n, depth + 1, s))
            is ListBlock -> {
                // Ordered lists default to 1 when commonmark reports no start number. Bullet lists
                // get null, which blocksText reads as "no number marker".
                val start = (n as? OrderedList)?.let { it.markerStartNumber ?: 1 }
                val tight = n.isTight
                val items = children(n).filterIsInstance<ListItem>()
                    .map { blocks(it, depth + 1, s) }
                    .toList()
                // Each item is a list of blocks, so nested lists and quotes inside an item are
                // kept.
                MdBlock.ListBlock(start = start, tight = tight, items = items)
            }
            is TableBlock -> table(n, s)
            is ThematicBreak -> MdBlock.Rule
            // 引用链接定义是引用数据，不是可见内容：commonmark 把定义节点留在文档里不渲染，
            // 这里显式丢弃，绝不能 fallback 到 plainText() 把 URL 当正文打印出来。
            is LinkReferenceDefinition -> null
            else -> plainText(n).takeIf { it.isNotBlank() }?.let { MdBlock.Para(AnnotatedString(it)) }
        }
    }

    private fun table(t: TableBlock, s: Styles): MdBlock.Table {
        var header = emptyList<AnnotatedString>()
        val rows = mutableListOf<List<AnnotatedString>>()
        children(t).forEach { section ->
            children(section).filterIsInstance<TableRow>().forEach { row ->
                val cells = children(row).filterIsInstance<TableCell>()
                    .map { inlines(it, s) }
                    .toList()
                // Only the first TableHead row becomes the header. Any further head rows, and all
                // body rows, go into rows.
                if (section is TableHead && header.isEmpty()) header = cells else rows += cells
            }
        }
        // 列数归齐到最宽一行。
        val cols = maxOf(header.size, rows.maxOfOrNull { it.size } ?: 0)
        // Example: a two-cell header with a three-cell body row gives cols 3, so the header gains
        // one empty cell.
        fun List<AnnotatedString>.pad(): List<AnnotatedString> =
            this + List(cols - size) { AnnotatedString("") }
        return MdBlock.Table(header.pad(), rows.map { it.pad() })
    }

    private fun inlines(parent: Node, s: Styles): AnnotatedString =
        AnnotatedString.Builder().apply { children(parent).forEach { appendInline(it, s) } }.toAnnotatedString()

    /**
     * Emphasis, strong and strikethrough wrap their recursive children in a style span, so nested
     * markup stacks its styles. Any other inline node contributes only its children.
     */
    private fun AnnotatedString.Builder.appendInline(n: Node, s: Styles) {
        when (n) {
            // commonmark 已反转义：`\*` 是字面 *；entity（&amp;）已解码。
            is Text -> append(n.literal)
            is SoftLineBreak, is HardLineBreak -> append('\n')
            is Code -> withStyle(s.code) { append(n.literal) }
            is Emphasis -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { children(n).forEach { appendInline(it, s) } }
            is StrongEmphasis -> withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { children(n).forEach { appendInline(it, s) } }
            is Strikethrough -> withStyle(SpanStyle(textDecoration = TextDecoration.LineThrough)) { children(n).forEach { appendInline(it, s) } }
            is Link -> link(this, n.destination, s) { children(n).forEach { appendInline(it, s) } }
            is Image -> {
                // 图片不内联加载，降级为 alt 文本或 URL；scheme 安全时可点。
                val dest = n.destination.orEmpty().trim()
                // substringBefore with an empty default gives "" when there is no colon, so a
                // relative path like "img.png" yields the scheme "" and is made clickable.
                // "HTTPS:" lowercases to "https".
                val scheme = dest.substringBefore(':', "").lowercase()
                if (scheme in LINK_SCHEMES) {
                    link(this, dest, s) {
                        // Without alt text the raw, untrimmed destination is shown as the visible
                        // text.
                        if (n.firstChild != null) children(n).forEach { appendInline(it, s) }
                        else append(n.destination.orEmpty())
                    }
                } else {
                    if (n.firstChild != null) children(n).forEach { appendInline(it, s) }
                    else append(n.destination.orEmpty())
                }
            }
            // 行内 HTML 原样显示字面（不解析标签）。
            is HtmlInline -> append(n.literal)
            else -> children(n).forEach { appendInline(it, s) }
        }
    }

    /// 只放行这些 scheme 成为可点链接；其他（javascript: 等）降级为纯文本，
    /// 杜绝远程/聊天消息注入可点的非预期 scheme。
    private val LINK_SCHEMES = setOf("http", "https", "mailto", "")

    /// 链接仅在 scheme 安全时才加 URL 标注（可点）；不安全直接渲染其内容（不加可点标注）。
    /// **不管安全与否都通过 [content] 渲染链接文字**——降级只丢弃可点标注，绝不吞链接文字
    /// （否则 `[点我](javascript:x)` 会整段消失）。
    private fun link(builder: AnnotatedString.Builder, dest: String?, s: Styles, content: AnnotatedString.Builder.() -> Unit) {
        val url = dest?.trim().orEmpty()
        // The scheme check matches the image branch, so the same schemes and schemeless targets
        // become URL annotations.
        val scheme = url.substringBefore(':', "").lowercase()
        if (scheme in LINK_SCHEMES) {
            // The link styles from Styles are attached to the annotation, and the content is
            // rendered inside it.
            builder.withLink(LinkAnnotation.Url(url, s.link)) { content() }
        } else {
            builder.content()
        }
    }

    /// 节点纯文本（降级显示用）。
    private fun plainText(n: Node): String =
        buildString { walkPlainText(n) }.trim()

    private fun StringBuilder.walkPlainText(node: Node) {
        when (node) {
            // 块级代码也只取字面内容——降级显示绝不连带 info-string（否则 ``` pwd 会露出来）。
            is Text -> append(node.literal)
            is Code -> append(node.literal)
            is FencedCodeBlock -> append(node.literal)
            is IndentedCodeBlock -> append(node.literal)
            is HtmlBlock -> append(node.literal)
            is HtmlInline -> append(node.literal)
            is SoftLineBreak, is HardLineBreak -> append('\n')
            else -> {
                // Container nodes contribute only their descendants' literals. Link destinations
                // and other node attributes are never printed.
                children(node).forEach { walkPlainText(it) }
                // A trailing newline after each paragraph or heading keeps adjacent blocks on
                // separate lines. plainText then trims the final one.
                if (node is Paragraph || node is Heading) append('\n')
            }
        }
    }

    /// 调用方注入的颜色样式（内联代码背景、链接色）。
    class Styles(val code: SpanStyle, val link: TextLinkStyles) {
        companion object {
            /**
             * Built once from lightColors when the companion object initialises, and used as the
             * default by every parse entry point.
             */
            val Light: Styles = of(lightColors)

            /**
             * Inline code gets a monospace font on the theme's fill colour. Links are coloured
             * with the accent colour.
             */
            fun of(c: HanaColors) = Styles(
                code = SpanStyle(fontFamily = FontFamily.Monospace, background = c.fill),
                link = TextLinkStyles(SpanStyle(color = c.accent))
            )
        }
    }
}
