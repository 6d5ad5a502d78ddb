package com.dradedex.agent.core.vision

import com.dradedex.agent.core.uistate.ScreenFamily
import com.dradedex.agent.core.uistate.ScreenPort
import com.dradedex.agent.core.uistate.ScreenSnapshot
import com.dradedex.agent.core.uistate.TreeAdequacy
import com.dradedex.agent.core.uistate.TreeQuality
import com.dradedex.agent.core.uistate.UiElement
import com.dradedex.agent.core.uistate.VisibleTextLine
import com.dradedex.agent.core.visual.FrameDiff
import java.util.concurrent.CancellationException
import kotlin.math.absoluteValue
import kotlin.math.roundToInt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

/**
 * Resolves a described control to a registry ref and a point on the 0..999 grid; it performs NO tap.
 * Acting on the point is the caller's job.
 * 只解析目标为登记凭证+坐标，绝不执行点击；实际操作由调用方负责。
 *
 * Strategy (cheap-before-expensive, dual evidence for visual claims):
 * 策略（先廉价后昂贵、视觉结论需双重依据）：
 *  1. one frame capture + its aHash (recaptured if the frame moved while the tree was read)
 *  2. accessibility fast path (exact name, unique) / 无障碍快速通道
 *  3. local text seam (OCR anchor: exact → contains → close/action words) / 本地文字锚点
 *  4. vision grounding with a box echo; an echo or tree name that clearly disagrees ends the search
 *     / 视觉接地（回显或节点名矛盾即放弃）
 *  5. yes/no confirmation, plus a second look when nothing else corroborates the box
 *     / 是/否确认；无旁证时再看一次
 */
class Locator(
    private val screen: ScreenPort,
    private val vision: VisionService,
    private val registry: LocateRegistry,
    family: ScreenFamily,
) {
    private val messages = LocateMessages(family)

    suspend fun locate(target: String, text: String?): LocateResult {
        // One frame first; without a screenshot there is nothing to locate.
        // 先截一帧；截不到即无从定位
        val captured = capture()
        // Shot has only these two implementations, so any capture that is not Ok is Missing.
        val shot = captured as? Shot.Ok ?: return (captured as Shot.Missing).asNotFound()
        // Frame grid before the tree is read; unreadable → null, which forces a recapture below.
        // 读树前的帧网格；读不到 → 下面重新截图
        val decisionGrid = try { screen.frameGrid() } catch (_: Exception) { null }
        // The tree is read only when a label is given. Without one, both tree checks are skipped.
        var frozen = text?.let { readElements() }
        var reshot = shot
        // A frozen AX tree is only evidence about an unchanged frame (hamming<=8 below still allows a
        // little tolerance): re-measure after reading, and recapture when the frame moved.
        // 冻结的树只能印证未变化的帧：读完必须重测，帧已变则重新截图
        if (text != null) {
            val afterGrid = try { screen.frameGrid() } catch (_: Exception) { null }
            // Both grids must be readable and FrameDiff must report no visible change. A missing
            // grid on either side counts as moved and forces a recapture.
            val pixelIdentical = decisionGrid != null && afterGrid != null &&
                FrameDiff.compare(decisionGrid, afterGrid)?.visible == false
            if (!pixelIdentical) {
                val recaptured = capture()
                reshot = recaptured as? Shot.Ok ?: return (recaptured as Shot.Missing).asNotFound()
            }
        }
        // When text is null no tree was read, so stillHolds is false and both tree checks below
        // are skipped. Otherwise the tree counts only if no recapture happened or the two aHashes
        // differ in at most 8 bits.
        val stillHolds = frozen != null &&
            (reshot === shot || hamming(shot.hash, reshot.hash) <= 8)

        // (1) Accessibility fast path — exact name + unique + screen-space, or we fall through
        // (never guess). Skipped once the frame moved mid-resolve.
        // 无障碍快速通道：帧在解析中变过则跳过
        if (text != null && stillHolds) {
            val el = exactMatch(frozen!!, text)
            if (el != null) {
                val x = mid(el.bounds[0], el.bounds[2])
                val y = mid(el.bounds[1], el.bounds[3])
                // Anchors bind the hash of the current frame.
                // 锚点绑定当前帧的哈希
                val (ref, hotkey) = registry.put(x, y, reshot.hash)
                return LocateResult.Found(
                    ref = ref,
                    hotkey = hotkey,
                    x = x,
                    y = y,
                    bounds = intArrayOf(el.bounds[0], el.bounds[1], el.bounds[2], el.bounds[3]),
                    readName = null,
                    via = "elements",
                    viaNote = null,
                )
            }
        }

        // (2) Local text seam — find the described text among on-device OCR lines and anchor at
        // its centre.
        // 本地文字锚点：在本机 OCR 行中找描述的文字，以其中心为锚
        val textSeam = try {
            screen.readVisibleText()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
        // A failed OCR read (null) or an empty result goes straight to vision.
        if (!textSeam.isNullOrEmpty()) {
            findLocalAnchor(textSeam, target, text)?.let { (bounds, readName) ->
                val x = mid(bounds[0], bounds[2])
                val y = mid(bounds[1], bounds[3])
                // Same current-frame binding as (1).
                // 与 (1) 相同的当前帧绑定
                val (ref, hotkey) = registry.put(x, y, reshot.hash)
                return LocateResult.Found(
                    ref = ref,
                    hotkey = hotkey,
                    x = x,
                    y = y,
                    bounds = bounds,
                    readName = readName,
                    via = "local_ocr",
                    viaNote = "On-device OCR visual anchor",
                )
            }
        }

        // (3) Vision grounding — protection is re-checked before any image is asked about.
        // 视觉接地：提问前重查脱敏状态
        clearForVision()?.let { return it.asNotFound() }
        val (groundingPrompt, confirmPrompt) = PROMPTS
        val grounded = try {
            val described = if (text != null) "$target (label: \"$text\")" else target
            // A null parse is a plain not-found. An exception from ask or parsing becomes
            // vision_unavailable through the catch below.
            val box = parseBox(vision.ask(groundingPrompt, described, listOf(reshot.png)))
                ?: return LocateResult.NotFound(
                    reason = "not_found",
                    message = "The described element was not found on the screen. ${messages.notFoundNext}",
                )
            // The echo self-check: the label the vision side claims the box is. A name that
            // clearly disagrees with the requested text DIES here.
            // 回显自检：视觉自报的标签与请求文字明确不符即毙
            val echoed = box.seen
            // The echo check applies only when both a text and an echo exist. Without a text the
            // box goes on unchecked.
            if (text != null && echoed != null && disagree(echoed, text)) {
                return LocateResult.NotFound(
                    reason = "name_mismatch",
                    message = "The closest match reads \"${echoed.take(40)}\", not \"$text\", so it was not used. ${messages.notFoundNext}",
                )
            }
            box
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return LocateResult.NotFound("vision_unavailable", "Locating by sight failed this time. ${messages.notFoundNext}")
        }

        val cx = mid(grounded.left, grounded.right)
        val cy = mid(grounded.top, grounded.bottom)

        // The tree node under the box centre (only while the frozen tree still holds); a named node
        // that disagrees with the requested text rejects the box.
        // 盒中心对应的树节点：有名且与请求文字矛盾即拒绝
        val boxTarget = if (text != null && stillHolds) elementAt(frozen!!, cx, cy) else null
        // boxTarget is non-null only when text is non-null, so text!! cannot fail here. A blank
        // name, or one that agrees with the text, yields null and lets the box through.
        val boxName = boxTarget?.takeIf { it.name.isNotBlank() }?.name?.takeIf { disagree(it, text!!) }
        if (boxName != null) {
            return LocateResult.NotFound(
                reason = "name_mismatch",
                message = "The spot that looked like it is labelled \"${boxName.take(40)}\", not \"$text\", so it was not used. ${messages.notFoundNext}",
            )
        }

        // (4) Dual-evidence confirmation: ROI crop + full frame with the box drawn.
        // 双重证据确认：局部裁图 + 整帧框选图
        val boxBounds = intArrayOf(grounded.left, grounded.top, grounded.right, grounded.bottom)
        val confirmed = try {
            val marked = vision.ops.drawFrame(reshot.png, boxBounds)
            val roi = cropRoiIfSmall(reshot.png, grounded)
            // With a crop, the ROI comes first and the marked full frame second.
            val confirmImages = if (roi != null) listOf(roi, marked) else listOf(marked)
            val answer = vision.ask(confirmPrompt.replace("{target}", target), "Yes or no?", confirmImages)
            // The reply is trimmed and YES may match anywhere in it. Anything else counts as no.
            YES.containsMatchIn(answer.trim())
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return LocateResult.NotFound("vision_unavailable", "Locating by sight failed this time. ${messages.notFoundNext}")
        }
        if (!confirmed) {
            return LocateResult.NotFound(
                reason = "not_confirmed",
                message = "Something was marked, but a second look did not confirm it is the described element. ${messages.notFoundNext}",
            )
        }

        // (5) Mark admission: corroborated by the tree or the echo, else a second look.
        // 标记准入：有树或回显印证即可，否则再看一次
        val namedUnderBox = boxTarget != null && boxTarget.name.isNotBlank()
        // The tree is still null here only if no text was given or the earlier read failed or was
        // protected. This later read is not tied to the captured frame.
        if (frozen == null) frozen = peekOrNull()?.elements
        val elements = frozen
        val namedFind = text != null && elements != null &&
            elements.any { it.name.isNotBlank() && norm(it.name).contains(norm(text)) }
        // A tree that names the text elsewhere, while the box sits on no named node, outweighs the echo.
        // 树上别处有此名、而盒下无名节点时，回显不算印证
        val seen = grounded.seen
        // The tree naming the text somewhere while the box centre sits on an unnamed node, or on
        // no node, outranks the echo. In that case corroborated is false whatever seen says.
        val corroborated = if (namedFind && !namedUnderBox)
            false
        else
            (text != null && seen != null && !disagree(seen, text)) ||
                (seen != null && norm(seen).contains(norm(target)))

        // nothingToCheck stays false whenever vision is verified or a named node is under the box,
        // so those results never carry the vision-only flag.
        val nothingToCheck = if (vision.groundingVerified || namedUnderBox) false else nothingToCheckAgainst(text)
        // The costly secondLook runs only when vision is not verified, no named node is under the
        // box, the tree can still speak for the box, and neither the echo nor the target name
        // corroborates.
        val groundingSaysIt = if (vision.groundingVerified || namedUnderBox || nothingToCheck || corroborated) true else try {
            secondLook(target, text, grounded, reshot.png, groundingPrompt, confirmPrompt)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return LocateResult.NotFound("vision_unavailable", "Locating by sight failed this time. ${messages.notFoundNext}")
        }
        if (!groundingSaysIt) {
            return LocateResult.NotFound(
                reason = "unverified_grounding",
                message = messages.uncorroborated,
            )
        }

        val (ref, hotkey) = registry.put(cx, cy, reshot.hash)
        // A mark with nothing to check against carries visionOnly = true and the vision-only note.
        return if (nothingToCheck)
            LocateResult.Found(ref, hotkey, cx, cy, boxBounds, grounded.seen,
                via = "vision", viaNote = messages.visionOnly, visionOnly = true)
        else LocateResult.Found(
            ref, hotkey, cx, cy, boxBounds, grounded.seen, via = "vision",
            viaNote = if (namedUnderBox && grounded.seen != null) null else messages.checkSeen,
        )
    }

    /**
     * True when the current tree cannot speak for the box: unusable, or partial with no node
     * naming the text. Such marks are returned as vision-only.
     * 当前树无法印证：不可用，或残缺且无节点含该文字——此时标记为纯视觉。
     */
    private suspend fun nothingToCheckAgainst(text: String?): Boolean {
        // An unreadable tree returns false here, so the mark is not labelled vision-only and
        // secondLook still decides.
        val tree = peekOrNull() ?: return false
        return when (TreeAdequacy.ofTree(tree).quality) {
            TreeQuality.Unusable -> true
            TreeQuality.Partial ->
                text == null || tree.elements.none {
                    it.name.isNotBlank() && norm(it.name).contains(norm(text))
                }
            else -> false
        }
    }

    /**
     * Independent re-observation: ground the target again on the same frame. The new box must
     * echo a label that agrees with the first box (and the requested text), each box must contain
     * the other's centre, and the new box drawn on the frame must pass the yes/no check.
     * 独立再观测：同一帧重新接地；回显须与首框一致、两框互含中心，再过一次是/否确认。
     */
    private suspend fun secondLook(
        target: String,
        text: String?,
        first: Box,
        png: ByteArray,
        locatePrompt: String,
        confirmPrompt: String,
    ): Boolean {
        val described = if (text != null) "$target (label: \"$text\")" else target
        val again = parseBox(vision.ask(locatePrompt, described, listOf(png))) ?: return false
        val firstSeen = first.seen ?: return false
        val againSeen = again.seen ?: return false
        // This reads as: the two echoes disagree, or a text was given and the second echo
        // disagrees with it. Both echoes are required, and a missing one fails the second look.
        if (disagree(firstSeen, againSeen) || text != null && disagree(againSeen, text)) return false
        // Each box must contain the other's centre, edges included. Example: first 100,100,200,160
        // (centre 150,130) and again 120,110,220,170 (centre 170,140) pass.
        if (!contains(first, mid(again.left, again.right), mid(again.top, again.bottom)) ||
            !contains(again, mid(first.left, first.right), mid(first.top, first.bottom))
        ) return false
        val marked = vision.ops.drawFrame(png, intArrayOf(again.left, again.top, again.right, again.bottom))
        val answer = vision.ask(confirmPrompt.replace("{target}", target), "Yes or no?", listOf(marked))
        return YES.containsMatchIn(answer.trim())
    }

    private fun contains(b: Box, x: Int, y: Int): Boolean = x in b.left..b.right && y in b.top..b.bottom

    /**
     * Describes what is on screen now for the given task. The image passes the same gate as
     * every other vision ask. Throws [ScreenUnavailable] when there is nothing to show.
     * 描述当前屏幕；与其他视觉提问同走一道门，无可展示时抛出 [ScreenUnavailable]
     */
    suspend fun describe(task: String): String {
        val captured = capture()
        val shot = captured as? Shot.Ok ?: run {
            val missing = captured as Shot.Missing
            throw ScreenUnavailable(missing.reason, missing.message)
        }
        clearForVision()?.let { throw ScreenUnavailable(it.reason, it.message) }
        return vision.ask(DESCRIBE_PROMPT, "What I want to do now: $task", listOf(shot.png))
    }

    /** Blocker reason, or null when vision may be asked.
     *  返回阻塞原因，无则放行 */
    internal suspend fun visionBlocker(): String? = clearForVision()?.reason

    /** One screenshot and its aHash, or the reason there is none.
     * 一帧截图及其哈希，或截不到的原因。 */
    private suspend fun capture(): Shot {
        // Protection is checked first, so no screenshot is taken of a screen already flagged
        // protected.
        if (screen.isProtected())
            return Shot.Missing("protected_content", messages.protectedScreen)
        val png = screen.screenshotPng()
            ?: // No screenshot: an empty tree with no package and no window means no app is open.
                // 截不到图：树为空、无包名、无窗口即视为没有打开的应用
                return when {
                    // The tree is consulted only after the screenshot fails. A failed tree read
                    // falls through to screenshot_unavailable.
                    peekOrNull()?.let { it.packageName == null && it.elements.isEmpty() && !it.hasWindow } == true ->
                        Shot.Missing("no_app_open", messages.noApp)
                    else -> Shot.Missing("screenshot_unavailable", messages.noShot)
                }
        // A mostly black frame may be protection raised during the capture — ask again.
        // 近乎全黑的帧可能是截图途中触发的脱敏——再查一次
        if (vision.ops.isMostlyBlack(png) && screen.isProtected())
            return Shot.Missing("protected_content", messages.protectedScreen)
        return Shot.Ok(png, vision.ops.aHash(png))
    }

    /**
     * The gate every image ask passes, fail-closed: no readable tree or a protected screen blocks.
     * 每次图像提问的闸门（fail-closed）：读不到树或受保护界面即阻止
     */
    private suspend fun clearForVision(): Shot.Missing? {
        // fail-closed: without a tree the screen cannot be verified as non-protected.
        // 无读屏即无法确认非受保护界面
        val snap = peekOrNull() ?: return Shot.Missing("vision_unavailable", messages.unchecked)
        // Sensitive screens are never sent to vision.
        // 敏感界面不交给视觉
        if (snap.protected)
            return Shot.Missing("protected_content", messages.protectedScreen)
        return null
    }

    /** Tree elements, or null when the tree is unreadable or protected.
     * 树节点；读不到或受保护时为 null */
    private suspend fun readElements(): List<UiElement>? {
        val snap = peekOrNull() ?: return null
        if (snap.protected) return null
        return snap.elements
    }

    /**
     * Cancellation propagates. Any other failure reads as no tree, which callers treat as
     * unreadable or blocked.
     */
    private suspend fun peekOrNull(): ScreenSnapshot? = try {
        screen.peek()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        null
    }

    // --- element matching: tolerant, but any ambiguity means NO shortcut (vision decides) ---

    /** The one element a tap may act on: exact normalized name (whitespace removed, case folded)
     * or exact resource id, on-screen bounds, and unique after de-containment (an icon nested
     * INSIDE its button, or a node with the same centre, is one tap target, not two candidates).
     * Anything else → null. */
    /** 唯一可点节点：名字（规整后全等）或资源 id、屏上边界、去包含后唯一——歧义即 null */
    private fun exactMatch(list: List<UiElement>, text: String): UiElement? {
        val key = norm(text)
        val matches = list.filter { el ->
            el.onScreen() &&
                (norm(el.name) == key || el.resourceId?.let { norm(it) == key } == true)
        }
        // A match is kept only if no earlier match shares its centre or nests with it, so a button
        // and its inner icon reduce to whichever is listed first. Two unrelated matches still
        // leave two candidates, and the result is null.
        val candidates = matches.filterIndexed { i, el ->
            matches.take(i).none { center(it) == center(el) || nested(it, el) }
        }
        return candidates.singleOrNull()
    }

    /** Smallest tree element whose bounds contain the point (boxless elements ignored). */
    /** 包含该点、面积最小的节点（无盒跳过） */
    private fun elementAt(list: List<UiElement>, x: Int, y: Int): UiElement? =
        list.filter { it.bounds.size == 4 && x in it.bounds[0]..it.bounds[2] && y in it.bounds[1]..it.bounds[3] }
            // An element covering half the frame or more anchors nothing specific.
            // 覆盖半屏及以上的控件不锚定任何具体元素
            .filter { it.area() < 999L * 999 / 2 }
            .minByOrNull { it.area() }

    // --- the dual-evidence confirmation images ---

    /** The ROI crop: only for SMALL subjects — cropping a large one would hand the
     * confirmation model nearly the same view twice. Returns null when there is no smaller
     * view or the crop fails. */
    /** ROI 裁图：仅小主体——大物件裁出来等于把同一画面给确认模型两遍 */
    private fun cropRoiIfSmall(png: ByteArray, box: Box): ByteArray? {
        val w = box.right - box.left
        val h = box.bottom - box.top
        // Both sides must be 1..150 grid units. Example: box 400,400,460,440 gets a 50-unit margin
        // and gives crop 350,350,510,490. The margins are clamped to 0..999 at the frame edges.
        if (w !in 1..150 || h !in 1..150) return null   // large or degenerate: no ROI view
        val crop = intArrayOf(
            (box.left - 50).coerceAtLeast(0), (box.top - 50).coerceAtLeast(0),
            (box.right + 50).coerceAtMost(999), (box.bottom + 50).coerceAtMost(999),
        )
        // A failed crop yields null, and the confirmation then sees only the marked frame.
        return runCatching { vision.ops.crop(png, crop) }.getOrNull()
    }

    // --- grounding / confirmation parsing ---

    private class Box(val left: Int, val top: Int, val right: Int, val bottom: Int, val seen: String?)

    private interface Shot {
        class Missing(val reason: String, val message: String) : Shot {
            fun asNotFound(): LocateResult.NotFound = LocateResult.NotFound(reason, message)
        }

        class Ok(val png: ByteArray, val hash: Long) : Shot
    }

    /**
     * Extract the ONE box a grounding reply commits to, on the 0..999 grid. `null` = "not
     * found" (or an answer the parser refuses to guess about): either way the tap never happens.
     * Refused: more than one `bbox_2d` field or number group, values above 1000, inverted boxes,
     * answers entirely within 0..1, and oversized boxes.
     *
     * 解析接地回复承诺的唯一框（千分网格）。`null`=未找到（或拒绝猜测）：一律不点击。
     */
    private fun parseBox(reply: String): Box? {
        // Fences come off only as DECORATION at the edges; the candidate count below then
        // judges whatever remains.
        // 围栏只当作装饰在边缘摘去，数候选留给后文
        val t = reply.trim().removePrefix("```json").removePrefix("```").removeSuffix("```").trim()
        // A literal null reply, once the fences are stripped, is the explicit not-found answer.
        if (t == "null") return null
        // Exactly one explicit coordinate field, or exactly one bare coordinate answer: several
        // candidates are a contradiction, not a choice.
        // 多个候选即矛盾，不择优
        if (Regex("bbox_2d").findAll(t).count() > 1 || FOUR_NUMBERS.findAll(t).count() > 1) return null
        // The count guard above leaves at most one candidate. An explicit bbox_2d field is tried
        // before a bare four-number answer.
        val match = BBOX_2D.find(t) ?: BARE_BOX.find(t) ?: return null
        // drop(1) skips the whole match and leaves the four captured coordinates in the order
        // left, top, right, bottom.
        val wire = match.groupValues.drop(1).map { it.toDouble() }
        val (ox1, oy1, ox2, oy2) = wire
        if (listOf(ox1, oy1, ox2, oy2).any { it > 1000.0 }) return null
        if (ox2 <= ox1 || oy2 <= oy1) return null
        // Coordinates all within 0..1 are refused rather than rescaled.
        // 全部落在 0..1 的坐标一律拒绝
        if (maxOf(ox1, oy1, ox2, oy2) <= 1.0) return null
        // Example: reply 1000 maps to 999, and 700 maps to 699 (699.3 rounded).
        val x1 = scale(ox1)
        val y1 = scale(oy1)
        val x2 = scale(ox2)
        val y2 = scale(oy2)
        val area = (x2 - x1).toLong() * (y2 - y1)
        // Scaling can collapse a thin box to zero width: 10 and 10.4 both become 10, hence area <=
        // 0. The cap is 848300 cells (85% of 998001), so a full-frame 0,0,1000,1000 box is
        // refused.
        if (area <= 0 || area > 999L * 999 * 85 / 100) return null
        // The echo is unescaped, trimmed and cut to 120 characters. An empty echo becomes null.
        val seen = SEEN.find(t)?.groupValues?.get(1)
            ?.let(::unescape)?.trim()?.take(120)?.ifEmpty { null }
        return Box(x1, y1, x2, y2, seen)
    }

    /** Reply coordinates (0..1000) → the 0..999 grid, rounded to nearest. */
    /** 回复坐标 → 千分网格，最近取整 */
    private fun scale(v: Double): Int = (v * 999 / 1000).roundToInt()

    /** Decode a JSON-string-as-returned-by-a-model back to text (\" \\ \uXXXX ...). Bad escapes
     * keep the raw text rather than losing the signal. */
    /** 模型 JSON 字串转文字（转义码）；损坏转义退回原文 */
    private fun unescape(s: String): String =
        try {
            (Json.parseToJsonElement("\"$s\"") as JsonPrimitive).content
        } catch (_: Exception) {
            s
        }

    /** Two labels disagree when neither (whitespace-stripped, lowercased) contains the other.
     * Empty sides never disagree. */
    /** 两个标签矛盾：规整后互不包含；任一侧空不算矛盾 */
    private fun disagree(a: String, b: String): Boolean {
        val x = norm(a)
        val y = norm(b)
        // A blank label never disagrees, so a missing or empty name cannot reject a box.
        return x.isNotEmpty() && y.isNotEmpty() && !x.contains(y) && !y.contains(x)
    }

    // --- geometry / text helpers ---

    /** bounds = [l,t,r,b] on the 0..999 grid. 千分网格边界 */
    private fun UiElement.onScreen() =
        bounds.size == 4 && bounds[0] >= 0 && bounds[1] >= 0 && bounds[2] <= 999 && bounds[3] <= 999 &&
            bounds[2] > bounds[0] && bounds[3] > bounds[1]

    /**
     * All whitespace is removed, so "Sign in" and "signin" compare equal.
     */
    private fun norm(s: String) = s.filterNot { it.isWhitespace() }.lowercase()

    /**
     * Halves round up, so mid(1, 2) is 2.
     */
    private fun mid(a: Int, b: Int) = ((a + b) / 2.0).roundToInt()

    private fun center(e: UiElement) = mid(e.bounds[0], e.bounds[2]) to mid(e.bounds[1], e.bounds[3])

    private fun UiElement.area() = (bounds[2] - bounds[0]).toLong() * (bounds[3] - bounds[1])

    /**
     * Containment is inclusive in both directions, so identical bounds count as nested.
     */
    private fun nested(a: UiElement, b: UiElement): Boolean {
        val (l1, t1, r1, b1) = a.bounds
        val (l2, t2, r2, b2) = b.bounds
        return (l1 <= l2 && t1 <= t2 && r1 >= r2 && b1 >= b2) || (l2 <= l1 && t2 <= t1 && r2 >= r1 && b2 >= b1)
    }

    // --- local visual anchors ---

    /**
     * Anchor from on-device OCR lines (on-screen, under three quarters of the frame): the exact
     * text (the most confident read among duplicates), else contained text (closest in length),
     * else a dismiss glyph or word when the target asks to close something, else a common action
     * word named by the target.
     *
     * 本地锚点：精确文字（重复时取置信度最高）→ 包含文字（长度最接近）→ 关闭类标记/词 → 常见操作词。
     */
    private fun findLocalAnchor(
        lines: List<VisibleTextLine>,
        target: String,
        text: String?,
    ): Pair<IntArray, String>? {
        // Lines must be non-degenerate, inside 0..999, and cover fewer than 748500.75 cells (three
        // quarters of 998001). This drops full-screen text blocks.
        val onScreen = lines.filter { line ->
            val bounds = line.bounds
            bounds.size == 4 && bounds[0] >= 0 && bounds[1] >= 0 && bounds[2] <= 999 && bounds[3] <= 999 &&
                bounds[2] > bounds[0] && bounds[3] > bounds[1] &&
                (bounds[2] - bounds[0]).toLong() * (bounds[3] - bounds[1]) < 999 * 999 * 0.75
        }
        if (onScreen.isEmpty()) return null

        if (!text.isNullOrBlank()) {
            val t = norm(text)

            val exact = onScreen.filter { norm(it.text) == t }
            if (exact.size == 1) return exact.single().let {
                intArrayOf(it.bounds[0], it.bounds[1], it.bounds[2], it.bounds[3]) to it.text
            }
            if (exact.size > 1) {
                // Duplicates: the most confident OCR read wins (unknown confidence counts as 0.5).
                // 重复时取置信度最高者（缺失按 0.5 计）
                val best = exact.maxByOrNull { it.confidence ?: 0.5f } ?: exact.first()
                return intArrayOf(best.bounds[0], best.bounds[1], best.bounds[2], best.bounds[3]) to best.text
            }

            // Either the line contains the text with at most 8 extra characters, or a line of 2 or
            // more characters is part of the text. Single-character lines never match by the
            // second rule.
            val contains = onScreen.filter { line ->
                val tl = norm(line.text)
                (tl.contains(t) && tl.length <= t.length + 8) || (tl.length >= 2 && t.contains(tl))
            }
            if (contains.size == 1) return contains.single().let {
                intArrayOf(it.bounds[0], it.bounds[1], it.bounds[2], it.bounds[3]) to it.text
            }
            if (contains.isNotEmpty()) {
                // Several partial reads: the one closest in length to the text.
                // 多个部分匹配：取长度最接近者
                val best = contains.minByOrNull { (norm(it.text).length - t.length).absoluteValue }!!
                return intArrayOf(best.bounds[0], best.bounds[1], best.bounds[2], best.bounds[3]) to best.text
            }
        }

        // Close-like targets: an exact dismiss glyph or word first, then a short line containing a dismiss word.
        // 关闭类目标：先找精确的关闭标记/词，再找含关闭词的短行
        val t = norm(target)
        val hasClose = listOf("关闭", "跳过", "取消", "我知道了", "暂不", "以后再说", "残忍离开", "放弃", "忽略", "拒绝", "close", "skip", "cancel", "dismiss").any { t.contains(it) }
        // "叉" and "退出" widen the trigger but are not close words, so they match only through the
        // markers or the listed words.
        if (hasClose || t.contains("叉") || t.contains("退出")) {
            val markers = setOf("×", "x", "X", "✕", "✖")
            val closeWords = listOf("关闭", "跳过", "取消", "我知道了", "暂不", "以后再说", "残忍离开", "放弃", "忽略", "拒绝", "close", "skip", "cancel", "dismiss")
            onScreen.firstOrNull { line ->
                val tl = norm(line.text)
                // Lines are lowercased and stripped of whitespace before the marker and word
                // lookup.
                tl in markers || tl in closeWords
            }?.let { return intArrayOf(it.bounds[0], it.bounds[1], it.bounds[2], it.bounds[3]) to it.text }
            onScreen.firstOrNull { line ->
                val tl = norm(line.text)
                // Up to 4 characters beyond the word are allowed, so "跳过广告" matches "跳过".
                closeWords.any { word -> tl.contains(word) && tl.length <= word.length + 4 }
            }?.let { return intArrayOf(it.bounds[0], it.bounds[1], it.bounds[2], it.bounds[3]) to it.text }
        }

        val actionWords = listOf(
            "搜索", "确定", "允许", "继续", "完成", "下一步", "保存", "提交", "发送",
            "登录", "注册", "立即体验", "去开启", "购物车", "消息", "设置",
            "扫一扫", "支付", "结算", "去结算", "立即购买", "加入购物车",
        )
        // Words are tried in list order, and the first one found on screen returns. A target
        // containing several words is anchored by the earliest listed word that matches.
        actionWords.forEach { action ->
            if (t.contains(action)) {
                onScreen.firstOrNull { norm(it.text) == action }
                    ?.let { return intArrayOf(it.bounds[0], it.bounds[1], it.bounds[2], it.bounds[3]) to it.text }
                onScreen.firstOrNull {
                    val tl = norm(it.text)
                    tl.contains(action) && tl.length <= action.length + 4
                }?.let { return intArrayOf(it.bounds[0], it.bounds[1], it.bounds[2], it.bounds[3]) to it.text }
            }
        }
        return null
    }
}
