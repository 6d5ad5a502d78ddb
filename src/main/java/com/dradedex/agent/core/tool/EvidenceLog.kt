/*
 * Gathers one turn's evidence. Observations go into an EvidenceLedger stamped with the current
 * step and clock time. User remarks, takeovers, action lines and recent interface reads are kept
 * in bounded local queues. Set step before calling observe so ledger entries carry it.
 * noteTakeover and logAction share one action log, capped at 30 lines with the oldest dropped.
 */
package com.dradedex.agent.core.tool

import com.dradedex.agent.core.observation.ObsForm
import com.dradedex.agent.core.observation.ObsKind
import com.dradedex.agent.core.observation.Observation
import com.dradedex.agent.core.verify.EvidenceLedger
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** 保留全文的最近界面读取份数。 */
const val RECENT_READS = 3

/** 单份读取的字数上限。 */
const val MAX_READ_CHARS = 6000

/** 操作记录的行数上限。 */
private const val MAX_ACTION_LOG = 30

/** 用户中途追加的话最多保留几条。 */
private const val USER_FACTS = 6

/** 单条用户追加的话超过这个字数就掐头去尾。 */
private const val USER_FACT_CHARS = 4000

/**
 * 一趟 turn 的证据采集——收集 observation 入 ledger + 维护 user fact / takeover 记录 /
 * 操作记录 / 最近读取滑窗 / 已写路径集合。
 */
class EvidenceLog(private val clock: () -> Long = System::currentTimeMillis) {
    /** 当前步数，随观察一起记入账簿。 */
    var step = 0

    /** 证据账簿。 */
    val ledger = EvidenceLedger()

    /** 最近读过的界面（时间序，至多 [RECENT_READS] 份）。 */
    val recentReads: ArrayDeque<String> = ArrayDeque()

    /** 操作记录：刚做过的每件事逐项单行；超上限丢掉最旧的。 */
    val actionLog: ArrayDeque<String> = ArrayDeque()

    /** 用户中途追加的话；至多 [USER_FACTS] 条，单条超 [USER_FACT_CHARS] 字时只留头尾。 */
    val userFacts: ArrayDeque<String> = ArrayDeque()

    /** appId 到人话名的映射。 */
    val appLabels: MutableMap<String, String> = mutableMapOf()

    /** 手被收走时记下的行。 */
    val takeovers: MutableList<String> = mutableListOf()

    /** 已写过的路径。 */
    val writtenPaths = mutableSetOf<String>()

    /**
     * 用户说的话记为 fact(不进 ledger)，返回 null；其余 observation 入 ledger 记账，
     * 界面读取另存进最近读取滑窗。
     */
    fun observe(o: Observation): Observation? {
        // User remarks never reach the ledger; the null return tells the caller nothing was
        // recorded there.
        if (o.kind == ObsKind.UserSaid) { noteUserFact(o.text); return null }
        if (o.form == ObsForm.Interface) {
            recentReads.addLast(o.text)
            // Only the newest RECENT_READS reads are kept, so a fourth read evicts the oldest.
            while (recentReads.size > RECENT_READS) recentReads.removeFirst()
        }
        return ledger.add(o, step, clock())
    }

    /** 键入的文本记入账簿。 */
    fun noteTyped(text: String) = ledger.noteTyped(text)

    private fun noteUserFact(text: String) {
        // A 10000-char remark becomes its first 3000 and last 1000 chars around an omission
        // marker; remarks of 4000 chars or fewer are kept whole.
        userFacts.addLast(
            if (text.length <= USER_FACT_CHARS) text
            else text.take(3000) + "\n…(中间省略)…\n" + text.takeLast(1000),
        )
        while (userFacts.size > USER_FACTS) userFacts.removeFirst()
    }

    /** 手被收走：账簿记一笔，并写入 takeover 记录和操作记录。 */
    fun noteTakeover(line: String) {
        ledger.noteTakeover()
        takeovers.add(line); actionLog.addLast(line)
        while (actionLog.size > MAX_ACTION_LOG) actionLog.removeFirst()
    }

    /** 操作记录：标签 + 工具名 + 目标 + 键入内容 + 结果，逐项单行。 */
    fun logAction(label: String, name: String, target: String?, typed: String?, r: ToolExecution, wide: Boolean) {
        // ok true with changed false reads as no visible change. A failure shows the error string,
        // else the exit code, else a plain failure word.
        val result = if (r.content["ok"] == JsonPrimitive(true))
            if (r.changed == false) "画面没变化" else "生效"
        else ((r.content["error"] as? JsonPrimitive)?.content
            ?: (r.content["exitCode"] as? JsonPrimitive)?.let { "退出码 ${it.content}" } ?: "失败")
        // The target is cut to 120 chars when wide, else 40. Typed text is not cut, and null parts
        // are dropped before joining.
        val args = listOfNotNull(target?.take(if (wide) 120 else 40), typed).joinToString(" ")
        actionLog.addLast("$label $name($args) $result")
        while (actionLog.size > MAX_ACTION_LOG) actionLog.removeFirst()
    }
}

/**
 * Returns null for a missing key, a non-primitive value, or a non-string primitive such as a
 * number, boolean or JSON null.
 */
fun JsonObject.argStr(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content

/** [argStr] called as a plain function. */
@JvmName("argStrOf")
fun argStr(o: JsonObject, k: String): String? = o.argStr(k)
