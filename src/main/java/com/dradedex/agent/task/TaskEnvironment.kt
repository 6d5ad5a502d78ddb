/*
 * Holds task-domain state shared across components: StateFlows for the display id and which
 * screens are shown, a previewOpen flow combined from two of them, and replaceable factories that
 * build chat models per role and the edge decision port. Callers reach the single instance through
 * of, which casts the applicationContext to Owner. Factories are volatile vars read at each use.
 */
package com.dradedex.agent.task

import android.content.Context

import com.dradedex.agent.core.edge.EdgeDecisionPort
import com.dradedex.agent.core.model.ChatModel
import com.dradedex.agent.core.model.ModelRole
import com.dradedex.agent.core.model.ModelSession
import com.dradedex.agent.edge.MnnPocketEngine
import com.dradedex.agent.settings.FeatureFlags
import com.dradedex.agent.settings.ProviderStore

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine

/**
 * 一批跨组件共享的任务域状态，全局只有一个实例，经 [of] 从 `applicationContext` 取得。
 */
class TaskEnvironment {
    /**
     * 任务所用的显示 id；`-1` = 尚未知道。
     */
    val agentDisplayId = MutableStateFlow(-1)

    /**
     * 哈娜自己的 app 页（agentApp）在屏上。
     */
    val agentAppShown = MutableStateFlow(false)

    /**
     * 网页页在屏上。
     */
    val webScreenOpen = MutableStateFlow(false)

    /** 预览是否在屏上——[agentAppShown] / [webScreenOpen] 任一成立即算。 */
    val previewOpen: Flow<Boolean> = combine(agentAppShown, webScreenOpen) { app, web -> app || web }

    /**
     * LLM 装配口——默认接 [ProviderStore]，按角色现取现用。
     * `@Volatile` 每次读现值，可被覆写（例如测试换成确定性 fake）。
     */
    @Volatile
    var modelFactory: (Context, ModelSession) -> ChatModel = defaultModelFactory

    /**
     * This works like modelFactory but for the Light role; a new value takes effect from the next
     * read.
     */
    @Volatile
    var lightModelFactory: (Context, ModelSession) -> ChatModel = defaultLightModelFactory

    /**
     * This is the Vision-role counterpart and defaults to defaultVisionModelFactory.
     */
    @Volatile
    var visionModelFactory: (Context, ModelSession) -> ChatModel = defaultVisionModelFactory

    /**
     * edge 端侧决策端口的装配口：开关打开时用 `MnnPocketEngine`，否则降到 [EdgeDecisionPort.NONE]。
     * `@Volatile` 每次取现值，可被覆写。
     */
    @Volatile
    var edgePortFactory: (Context) -> EdgeDecisionPort = { context ->
        if (FeatureFlags.get(context).edgePocketEnabled()) {
            // The flag is checked on every call, so toggling it changes which port the next call
            // returns.
            MnnPocketEngine.getInstance(context)
        } else {
            // With the flag off, callers get the NONE port rather than null.
            EdgeDecisionPort.NONE
        }
    }

    /** 管线钩子的注册口；每个实例各一份。 */
    val evalHooks = EvalHooks()

    /** 由 application 实现，提供当前进程的任务域。 */
    interface Owner {
        /** 当前进程的任务域。 */
        val tasks: TaskEnvironment
    }

    /**
     * The defaults are public, so an overridden factory can be set back to them.
     */
    companion object {
        /**
         * ProviderStore is looked up on every call with the given context and session, so the
         * model comes from whatever is configured at that moment.
         */
        val defaultModelFactory: (Context, ModelSession) -> ChatModel = { c, s ->
            ProviderStore.get(c).modelFor(ModelRole.Main, s)
        }

        val defaultLightModelFactory: (Context, ModelSession) -> ChatModel = { c, s ->
            ProviderStore.get(c).modelFor(ModelRole.Light, s)
        }

        /**
         * This follows the same lookup as the Main and Light defaults, only with the Vision role.
         */
        val defaultVisionModelFactory: (Context, ModelSession) -> ChatModel = { c, s ->
            ProviderStore.get(c).modelFor(ModelRole.Vision, s)
        }

        /**
         * 取法是 `applicationContext as Owner`，application 没实现 [Owner] 时直接抛错。
         */
        fun of(context: Context): TaskEnvironment =
            (context.applicationContext as Owner).tasks
    }
}
