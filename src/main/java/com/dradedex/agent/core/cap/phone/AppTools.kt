package com.dradedex.agent.core.cap.phone

import com.dradedex.agent.core.prompt.Feedback
import com.dradedex.agent.core.tool.ArgError
import com.dradedex.agent.core.tool.LinkPolicy
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.uistate.session
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Entries are tried in listed order and the first key contained in the argument wins, so "美团外卖"
 * resolves to the "美团" package, not the "外卖" one.
 */
private val KNOWN_APP_PACKAGES: Map<String, String> = mapOf(
    "微信" to "com.tencent.mm",
    "支付宝" to "com.eg.android.AlipayGphone",
    "小红书" to "com.xingin.xhs",
    "高德" to "com.autonavi.minimap",
    "抖音" to "com.ss.android.ugc.aweme",
    "淘宝" to "com.taobao.taobao",
    "京东" to "com.jingdong.app.mall",
    "美团" to "com.sankuai.meituan",
    "外卖" to "com.sankuai.meituan.takeoutnew",
    "网易云" to "com.netease.cloudmusic",
    "哔哩哔哩" to "tv.danmaku.bili",
    "b站" to "tv.danmaku.bili",
    "B站" to "tv.danmaku.bili",
    "知乎" to "com.zhihu.android",
    "百度地图" to "com.baidu.BaiduMap",
    "微博" to "com.sina.weibo",
    "拼多多" to "com.xunmeng.pinduoduo",
    "快手" to "com.kuaishou.nebula",
    "闲鱼" to "com.taobao.idlefish",
    "QQ" to "com.tencent.mobileqq",
    "qq" to "com.tencent.mobileqq",
)

/**
 * Resolve an `app` argument into an Android package.
 *
 * Tries, in order:
 * 1. The string is already a package name → return as-is.
 * 2. Match against the installed apps listed by the phone screen (label equal, label contains, package contains).
 * 3. Match against a curated map of common Chinese app names → package.
 */
suspend fun resolveAppPackage(p: String, ctx: ToolContext): String {
    // A package-shaped argument is returned without checking that it is installed.
    if (LinkPolicy.PACKAGE.matches(p)) return p

    // If listing apps fails, resolution continues with an empty list and only the curated map can
    // match.
    val apps = runCatching { ctx.phone.screen.listApps() }.getOrDefault(emptyList())

    // 同 name 完全匹配
    apps.firstOrNull { it.second.equals(p, ignoreCase = true) }?.let { return it.first }
    // name 包含
    apps.firstOrNull { it.second.contains(p, ignoreCase = true) }?.let { return it.first }
    // 包名包含
    apps.firstOrNull { it.first.contains(p, ignoreCase = true) }?.let { return it.first }
    // 映射表
    KNOWN_APP_PACKAGES.entries.firstOrNull { p.contains(it.key, ignoreCase = true) }?.let { return it.value }

    // Reached only when no installed app and no curated key matches.
    throw ArgError("package", "must be an Android package name (or installed app name)")
}

/**
 * For a content tool that launched an app, check whether the screen is readable. When the app's
 * window is reported unreadable, polls for up to 1.5 s for meaningful elements; if none appear,
 * marks the result `readable=false` and appends a hint. No-op when readable.
 */
internal suspend fun unreadable(ctx: ToolContext, p: String, r: ToolExecution): ToolExecution {
    var c = ctx.session.peek()
    // A null snapshot also returns here, so `c` is non-null below.
    if (c?.unreadableApp != p) return r
    if (c.elements.any { it.meaningful }) return r // readable — no hint, no wait
    val deadline = System.currentTimeMillis() + 1500
    // Waits until the 1.5 s deadline passes, checking about six times at 250 ms intervals.
    while (System.currentTimeMillis() - deadline < 0) {
        delay(250)
        c = ctx.session.peek()
        if (c?.unreadableApp != p) return r
        if (c.elements.any { it.meaningful }) return r
    }
    // Adds `readable=false` alongside the original content and keeps `changed` as it was.
    val marked = ToolExecution(
        content = JsonObject(r.content + ("readable" to JsonPrimitive(false))),
        changed = r.changed,
    )
    return marked.withHint(Feedback.format("unreadable_window", "app" to p))
}

/** 在 ToolExecution 上追加 hint 字段（追加到现有 hint 后面）。 */
internal fun ToolExecution.withHint(hint: String): ToolExecution {
    val cur = (content["hint"] as? JsonPrimitive)?.content
    // With no existing hint this is just the new hint; otherwise the two are joined by a space.
    val merged = listOfNotNull(cur, hint).joinToString(" ")
    val newContent = JsonObject(content + ("hint" to JsonPrimitive(merged)))
    return ToolExecution(content = newContent, changed = changed)
}
