package com.dradedex.agent.core.knowledge

import java.util.concurrent.ConcurrentHashMap

/**
 * Stores short per-app usage tips, keyed by package name. Each app keeps at most
 * [MAX_TIPS_PER_APP] tips; the oldest is dropped when a new one is added.
 */
object AppTipsStore {

    private const val MAX_TIPS_PER_APP = 5
    private val tipsByPackage = ConcurrentHashMap<String, MutableList<String>>()

    init {
        // Seed tips
        recordTip("com.xingin.xhs", "搜索结果页筛选前需先留意并关闭底部的登录/引导横幅")
        recordTip("com.tencent.mm", "公众号主页与聊天窗内操作注意右上角更多菜单的隐藏入口")
        recordTip("com.taobao.taobao", "大促活动期间首屏弹窗较多，若点击未响应可优先检查透明阻挡浮层")
    }

    fun recordTip(packageName: String?, tip: String) {
        if (packageName.isNullOrBlank() || tip.isBlank()) return
        val list = tipsByPackage.computeIfAbsent(packageName) { mutableListOf() }
        // Locking the per-app list, not the map, keeps the duplicate check, eviction and add
        // atomic when callers share a package.
        synchronized(list) {
            // Tips are stored truncated, so compare the truncated form
            val entry = tip.take(120)
            if (entry !in list) {
                // Drops the oldest tip so an app never holds more than five; a repeated tip is
                // ignored and keeps its place.
                if (list.size >= MAX_TIPS_PER_APP) list.removeAt(0)
                list.add(entry)
            }
        }
    }

    fun getTips(packageName: String?): List<String> {
        if (packageName.isNullOrBlank()) return emptyList()
        val list = tipsByPackage[packageName] ?: return emptyList()
        // The copy is taken under the same lock, so callers never see a list mid-change.
        return synchronized(list) { list.toList() }
    }

    fun clear() {
        tipsByPackage.clear()
    }

}
