package com.dradedex.agent.core.general

import com.dradedex.agent.core.observation.ObsKind
import com.dradedex.agent.core.observation.Observation
import com.dradedex.agent.core.observation.Place
import com.dradedex.agent.core.observation.Trust
import com.dradedex.agent.core.observation.Untrusted
import com.dradedex.agent.core.prompt.Feedback
import com.dradedex.agent.core.prompt.Prompts
import com.dradedex.agent.core.tool.AgentTool
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.Concurrency
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.fail
import com.dradedex.agent.core.tool.okObj
import com.dradedex.agent.core.tool.str
import com.dradedex.agent.core.userscreen.UserScreen
import com.dradedex.agent.core.userscreen.UserScreenMessage
import com.dradedex.agent.core.userscreen.UserScreenPrompt
import kotlinx.serialization.json.put
import java.time.ZoneId
import java.util.concurrent.CancellationException

/**
 * 查看用户分享的屏幕快照:返回其文本行(带坐标),
 * 能看图时附上截图,否则在有问题时交给视觉模型回答。
 */
object ViewUserScreen : AgentTool {
    override val verb: Verb                    = Verb.ViewUserScreen
    override val risk: Risk                    = Risk.Read
    override val concurrency: Concurrency      = Concurrency.ParallelSafe
    override val def: ToolDef = ToolDef(
        name        = VIEW_USER_SCREEN,
        description = Prompts.tool(VIEW_USER_SCREEN),
        properties  = mapOf(
            "id" to str("The screen's id, as given with the screen (Screen id) or in the earlier turns."),
            "question" to str("What you want to know about it, 1-300 characters. " +
                "Needed when you cannot see images: the vision model answers it from the screenshot."),
        ),
        required    = listOf("id"),
    )

    /** 只有配置了屏幕源,且目标或先前轮次(含插话)里出现过用户屏幕时才提供。*/
    override fun available(ctx: ToolContext): Boolean {
        // Also guards the non-null assertion on userScreens in execute.
        if (ctx.config.userScreens == null) return false
        val runSpec = ctx.config.runSpec               ?: return false
        if (UserScreenMessage.has(runSpec.goal)) return true
        return runSpec.priorTurns.any { turn ->
            UserScreenMessage.has(turn.userText) || turn.steers.any(UserScreenMessage::has)
        }
    }

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val id       = a.str("id",       max = 64)!!.trim()
        val question = a.str("question", max = 300)?.trim()
        // Non-null whenever available() returned true, since it checks userScreens first;
        // otherwise this throws.
        val source   = ctx.config.userScreens!!

        // 读取失败按找不到处理。
        val screen = read { source.screen(id) }
            ?: return fail("screen_not_found", Feedback.get("user_screen_not_found"))

        // One zone for both time outputs so blocked and normal replies format time alike.
        val zone = ZoneId.systemDefault()

        // 被屏蔽的应用:只返回基本信息,不读取图像。
        if (screen.blocked) return ToolExecution(output = okObj {
            put("id",             id)
            put("app",            screen.app)
            put("time",           UserScreenPrompt.time(screen.takenAt, zone))
            put("blocked",        true)
            put("message",        Feedback.get("user_screen.blocked_reply"))
        })

        // Read only after the blocked check, so blocked apps never have their image loaded. A
        // failed read counts as no image.
        val bytes = read { source.image(id) }
        // Bytes go to the main model only when it can see images; otherwise they may still feed
        // the vision model below.
        val imageAttached = ctx.config.visionEnabled && bytes != null
        val vision = ctx.config.vision

        // 模型自己看不到图时,由视觉模型根据截图回答问题。
        val seen = if (imageAttached || question == null || bytes == null || vision == null) null
                   else read { vision.ask(role, question, listOf(bytes)) }

        val text = textOf(screen)
        return ToolExecution(
            output = okObj {
                put("id",          id)
                put("app",         screen.app)
                if (screen.packageName != null) put("package", screen.packageName)
                put("time",        UserScreenPrompt.time(screen.takenAt, zone))
                // Screen text is user content, so it is wrapped as untrusted like the vision
                // answer.
                put("text",        Untrusted.wrap(text))
                if (imageAttached)        put("imageAttached", true)
                if (seen != null)         put("seen",          Untrusted.wrap(seen))
                // 既没附图也没有视觉回答时,说明原因。
                if (!imageAttached && seen == null) put("note", when {
                    // Order sets which reason wins: a missing image outranks a missing vision
                    // model, then a missing question. Else is reached only when vision.ask threw
                    // or returned null.
                    bytes == null                             -> Feedback.get("user_screen_no_image")
                    vision == null                            -> Feedback.get("user_screen_text_only")
                    question == null                          -> Feedback.get("user_screen_ask")
                    else                                      -> Feedback.get("user_screen_vision_failed")
                })
            },
            observations = listOf(Observation(
                kind  = ObsKind.Read,
                text  = listOfNotNull(text, seen).joinToString("\n"),
                place = screen.packageName?.let { Place.app(it) },
                trust = Trust.Untrusted,
            )),
            images         = if (imageAttached) listOf(bytes!!) else emptyList(),
        )
    }

    /** 把屏幕各行连同坐标拼成文本。*/
    fun textOf(screen: UserScreen): String =
        screen.lines.joinToString("\n") { "(${it.x},${it.y}) ${it.text}" }

    /** 普通异常返回 null;取消照常抛出。*/
    private inline fun <T> read(block: () -> T?): T? =
        try {
            block()
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not turned into a "not found" or missing-image
            // result.
            throw e
        } catch (e: Exception) {
            null
        }

    /** 视觉模型的系统提示词。*/
    private val role: String by lazy { Prompts.role("user_screen") }
}
