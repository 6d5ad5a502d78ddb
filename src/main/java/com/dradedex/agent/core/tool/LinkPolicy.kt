/*
 * LinkPolicy checks and builds requests to open links on the phone. check accepts either an action
 * from a fixed set of Android settings actions or a URI, and returns a message for the first rule
 * broken, or null if the request may proceed. resolveShortcut turns a spoken-style name into a
 * deep link in three stages: exact shortcut, then route templates in order, then a substring match
 * on shortcut names. isTrustedAppUri and check both read the scheme with the same SCHEME regex,
 * and every table here is an immutable constant.
 */
package com.dradedex.agent.core.tool

import java.net.URLEncoder
import java.util.Locale

/**
 * 外链策略：方案白名单、危险方案拒绝、组件归属约束。
 * 纯函数，无 Android 依赖。
 */
object LinkPolicy {
  /**
   * check rejects any uri longer than this, but its error text spells out 2000 itself, so a change
   * here also needs that message changed.
   */
  private const val MAX_URI = 2000

  data class DeepLinkRouteTemplate(
    val routeId: String,
    val targetPackage: String,
    val intentPattern: Regex,
    val uriTemplate: String,
  ) {
    /**
     * Tries two forms of input. The first is targetPackage followed by "=value" or by "?", ":" or
     * "/" with an optional "search" word, e.g. "com.taobao.taobao?search phone" gives "phone". If
     * that yields nothing, the second form matches intentPattern anywhere in the input.
     */
    fun resolve(input: String): String? {
      if (input.startsWith(targetPackage)) {
        val after = input.removePrefix(targetPackage).trim()
        // An empty remainder, or one starting with ".", means a package name continues, so the
        // package-prefix form is skipped.
        if (after.isNotEmpty() && !after.startsWith(".")) {
          val keyword = when {
            // Takes everything after the first "=", e.g. "com.zhihu.android q=kotlin" gives
            // "kotlin".
            after.contains("=") -> after.substringAfter("=").trim()
            after.startsWith("?") || after.startsWith(":") || after.startsWith("/") -> {
              val candidate = after.drop(1).trim()
              if (candidate.startsWith("search", ignoreCase = true)) {
                candidate.removePrefix("search").trim().trimStart('?', ':', '=', '/', ' ')
              } else {
                candidate
              }
            }
            else -> ""
          }
          if (keyword.isNotEmpty()) {
            // URLEncoder uses form encoding, so spaces become "+". If encoding throws, the raw
            // keyword is inserted instead.
            val encoded = runCatching { URLEncoder.encode(keyword, "UTF-8") }.getOrDefault(keyword)
            // Both placeholders are filled, so a template may use either {keyword} or {query}.
            return uriTemplate.replace("{keyword}", encoded).replace("{query}", encoded)
          }
        }
      }
      // Group 1 carries the keyword, e.g. "淘宝搜 iphone 15" gives "iphone+15" in the taobao search
      // URI.
      val match = intentPattern.find(input) ?: return null
      val keyword = match.groupValues.getOrNull(1)?.trim()
      // A missing or blank group gives null, so resolveShortcut moves on to the next template.
      if (keyword.isNullOrEmpty()) return null
      val encoded = runCatching { URLEncoder.encode(keyword, "UTF-8") }.getOrDefault(keyword)
      return uriTemplate.replace("{keyword}", encoded).replace("{query}", encoded)
    }
  }

  /**
   * This is the only action for which check accepts a uri, and that uri must have the form
   * package:<name>.
   */
  const val APP_DETAILS = "android.settings.APPLICATION_DETAILS_SETTINGS"

  /**
   * check returns its error message, which lists these actions, for any action not in this set.
   */
  val SETTINGS_ACTIONS = setOf(
    "android.settings.SETTINGS",
    "android.settings.WIFI_SETTINGS",
    "android.settings.BLUETOOTH_SETTINGS",
    "android.settings.DISPLAY_SETTINGS",
    "android.settings.SOUND_SETTINGS",
    "android.settings.BATTERY_SAVER_SETTINGS",
    APP_DETAILS,
    "android.settings.APPLICATION_SETTINGS",
    "android.settings.DATE_SETTINGS",
    "android.settings.LOCALE_SETTINGS",
    "android.settings.DEVICE_INFO_SETTINGS",
    "android.settings.LOCATION_SOURCE_SETTINGS",
    "android.settings.INTERNAL_STORAGE_SETTINGS",
    "android.settings.ACCESSIBILITY_SETTINGS",
  )

  // 允许直接启动的应用 URI scheme（精细 deep link）
  val TRUSTED_SCHEMES = setOf(
    "weixin",
    "alipayqr",
    "alipays",
    "amapuri",
    "baidumap",
    "snssdk1128",
    "xhsdiscover",
    "taobao",
    "openapp.jdmobile",
    "bilibili",
    "zhihu",
    "meituanwaimai",
    "imeituan",
    "qqmusic",
    "orpheus",
    "sinaweibo",
    "snssdk141",
    "eleme",
    "pinduoduo",
    "dianping",
  )

  // 常用快捷入口（精确名字 → deep link）
  val COMMON_SHORTCUTS: Map<String, String> = mapOf(
    "微信扫一扫" to "weixin://dl/scan",
    "微信收付款" to "weixin://dl/offlinePay",
    "微信朋友圈" to "weixin://dl/moments",
    "支付宝扫一扫" to "alipays://platformapi/startapp?appId=10000007",
    "支付宝收付款" to "alipays://platformapi/startapp?appId=20000056",
    "支付宝乘车码" to "alipays://platformapi/startapp?appId=200011235",
    "高德地图查路线" to "amapuri://route/plan/",
    "高德地图回家" to "amapuri://route/plan/?dlat=&dlon=&dname=家&dev=0&t=0",
    "高德地图去公司" to "amapuri://route/plan/?dlat=&dlon=&dname=公司&dev=0&t=0",
    "淘宝购物车" to "taobao://cart.m.taobao.com/cart.htm",
    "淘宝我的订单" to "taobao://trade.taobao.com/trade/itemlist/list_bought_items.htm",
    "京东我的订单" to "openapp.jdmobile://virtual?params={\"category\":\"jump\",\"des\":\"orderList\"}",
    "小红书搜索" to "xhsdiscover://search/result",
    "知乎热榜" to "zhihu://hot-list",
    "哔哩哔哩动态" to "bilibili://following/home",
  )

  // 动态意图模板：用户自然语言 → deep link（占位符 {keyword}/{query} 以 URL 编码后的值替换）
  val ROUTE_TEMPLATES = listOf(
    DeepLinkRouteTemplate(
      routeId = "xhs_search",
      targetPackage = "com.xingin.xhs",
      intentPattern = Regex("(?:小红书搜索|小红书搜)\\s*(.+)"),
      uriTemplate = "xhsdiscover://search/result?keyword={keyword}",
    ),
    DeepLinkRouteTemplate(
      routeId = "amap_route",
      targetPackage = "com.autonavi.minimap",
      intentPattern = Regex("(?:高德地图导航到|高德导航到|高德地图去|导航去)\\s*(.+)"),
      uriTemplate = "amapuri://route/plan/?dname={query}&dev=0&t=0",
    ),
    DeepLinkRouteTemplate(
      routeId = "bili_search",
      targetPackage = "tv.danmaku.bili",
      intentPattern = Regex("(?:B站搜索|哔哩哔哩搜索|bilibili搜索)\\s*(.+)"),
      uriTemplate = "bilibili://search?keyword={keyword}",
    ),
    DeepLinkRouteTemplate(
      routeId = "taobao_search",
      targetPackage = "com.taobao.taobao",
      intentPattern = Regex("(?:淘宝搜索|淘宝搜)\\s*(.+)"),
      uriTemplate = "taobao://search.m.taobao.com/search.htm?q={keyword}",
    ),
    DeepLinkRouteTemplate(
      routeId = "jd_search",
      targetPackage = "com.jingdong.app.mall",
      intentPattern = Regex("(?:京东搜索|京东搜)\\s*(.+)"),
      uriTemplate = "openapp.jdmobile://virtual?params={\"category\":\"jump\",\"des\":\"search\",\"keyWord\":\"{keyword}\"}",
    ),
    DeepLinkRouteTemplate(
      routeId = "zhihu_search",
      targetPackage = "com.zhihu.android",
      intentPattern = Regex("(?:知乎搜索|知乎搜)\\s*(.+)"),
      uriTemplate = "zhihu://search?q={keyword}",
    ),
  )

  // 拒绝：可执行/本地/javascript 方案
  private val BLOCKED_SCHEMES = setOf("intent", "file", "content", "javascript")

  private val SCHEME = Regex("^([A-Za-z][A-Za-z0-9+.-]*):")
  /**
   * Requires at least two dot-separated segments, so "com.example.app" matches but "app" does not.
   */
  val PACKAGE = Regex("^[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+$")

  /** 解析快捷入口名字 → deep link；未命中返回 null。 */
  fun resolveShortcut(name: String): String? {
    val key = name.trim()
    // An exact name wins before any template or fuzzy match is tried.
    COMMON_SHORTCUTS[key]?.let { return it }
    // 动态意图路由
    for (template in ROUTE_TEMPLATES) {
      // Templates are tried in list order, and the first non-null link is returned.
      template.resolve(key)?.let { return it }
    }
    // 模糊匹配：name 包含某个快捷入口名
    COMMON_SHORTCUTS.entries.firstOrNull { key.contains(it.key) }?.let { return it.value }
    return null
  }

  /** URI 是否为已识别的精细 deep link whitelist 条目。 */
  fun isTrustedAppUri(uri: String): Boolean {
    val scheme = SCHEME.find(uri)?.groupValues?.get(1)?.lowercase(Locale.ROOT) ?: return false
    return scheme in TRUSTED_SCHEMES
  }

  /** 策略自检；返回 null 表示放行。 */
  fun check(action: String?, uri: String?, pkg: String?): String? {
    if (action == null && uri == null) return "Give uri, or action for an Android settings page."
    // The package name is checked before anything else about the action or uri.
    if (pkg != null && !pkg.matches(PACKAGE)) return "package must be an Android package name."
    if (uri != null) {
      // A whitespace or control character anywhere in the uri rejects it.
      if (uri.length > MAX_URI || uri.any { it.isWhitespace() || it.isISOControl() }) {
        return "uri must be at most 2000 characters without spaces."
      }
    }
    if (action != null) {
      if (action !in SETTINGS_ACTIONS) {
        return "action must be one of the Android settings actions: ${SETTINGS_ACTIONS.joinToString()}."
      }
      // A settings action never takes a package.
      if (pkg != null) return "package is not used with action."
      if (action == APP_DETAILS) {
        // Only a uri that starts with "package:" and is followed by a valid package name passes,
        // e.g. "package:com.example.app".
        val target = uri?.takeIf { it.startsWith("package:") }?.removePrefix("package:")
        if (target == null || !target.matches(PACKAGE)) {
          return "$APP_DETAILS needs uri package:<package name>, e.g. package:com.example.app."
        }
      } else if (uri != null) {
        return "Only $APP_DETAILS takes a uri; open other settings pages with action alone."
      }
      return null
    }
    // 仅 uri 形态
    val scheme = SCHEME.find(uri!!)?.groupValues?.get(1)?.lowercase(Locale.ROOT)
      ?: return "uri must start with a scheme, e.g. https:// or app://."
    // Schemes in BLOCKED_SCHEMES are refused here.
    if (scheme in BLOCKED_SCHEMES) return "$scheme: links are not supported by phone_open_link."
    // The package: form is only valid together with APP_DETAILS.
    if (scheme == "package") return "package: uris are only for action $APP_DETAILS."
    // http and https links need a package naming the app that should open them. Other schemes,
    // such as weixin, pass without one.
    if ((scheme == "http" || scheme == "https") && pkg == null) {
      return "A web link needs package (the app that should open it); otherwise it would open in a browser."
    }
    return null
  }
}
