package com.dradedex.agent.core.uistate

import com.dradedex.agent.core.net.UrlHost
import com.dradedex.agent.core.observation.InputHints
import com.dradedex.agent.core.observation.Look
import com.dradedex.agent.core.observation.ObsKind
import com.dradedex.agent.core.observation.Observation
import com.dradedex.agent.core.observation.Place
import com.dradedex.agent.core.observation.Trust
import com.dradedex.agent.core.prompt.Feedback
import com.dradedex.agent.core.tool.HINT_PROTECTED
import com.dradedex.agent.core.tool.NOTE_CHANGED_DURING_READ
import com.dradedex.agent.core.tool.ToolDispatcher
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.okObj
import com.dradedex.agent.core.vision.LocateRegistry
import com.dradedex.agent.core.vision.Locator
import com.dradedex.agent.core.vision.VisionService
import com.dradedex.agent.core.visual.FrameDiff
import com.dradedex.agent.core.visual.FrameGrid
import com.dradedex.agent.core.visual.Recall
import com.dradedex.agent.core.visual.Shots
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * One observing session over one [Surface]: snapshots, stable refs, tree checks, screenshots
 * and their recall. Every UI read of the agent passes through it.
 */
internal class ScreenSession(
    val surface: Surface,
    /** Keep UI refs stable across reads. */
    stableRefs: Boolean,
    private val visionEnabled: Boolean,
    /** Whether screenshots are also taken for recall when no image is requested. */
    private val recordFrames: Boolean,
    /** Text of the last read observation; an unchanged screen yields no new one. */
    private val lastRead: () -> String,
    /** The screenshot tickets and the recall they point to. */
    val shots: Shots,
    vision: VisionService? = null,
    /** Attach a screenshot on its own when the tree reads poorly. */
    private val adaptiveVision: Boolean = false,
    /** How the phone's window tree is rendered. */
    private val uiTreeFormat: UiTreeFormat = UiTreeFormat.JSON,
) {
    val screen get() = surface.screen

    /** Keeps refs stable across reads; null when stable refs are off. */
    val stabilizer = if (stableRefs) RefStabilizer(surface.family.snapshotPrefix) else null

    /** The model snapshot last shown to the model; base of interface diffs. */
    private var shown: ModelSnapshot? = null
    /** Snapshot ids diffed onto the last full interface. */
    private val chain: MutableList<String> = ArrayList()
    val recentSnapshots = ArrayDeque<ScreenSnapshot>()

    var described = false

    /** Snapshot id → when it was read. */
    val readAt: MutableMap<String, Long> = LinkedHashMap()

    /** Snapshot ids this session handed out. */
    private val issued = EffectMap()
    private val appSessions = SessionStashMap()
    var reads = 0
        private set

    var visible: Set<String>? = null

    val located = LocateRegistry()
    val locatedInfo: MutableMap<String, Located> = LinkedHashMap()

    val locator = if (vision != null) Locator(screen, vision, located, surface.family) else null

    var stale = false
        private set
    private var primed: Pair<String, ScreenSnapshot>? = null
    var lastSnapshot: ScreenSnapshot? = null
    private var frozenSnapshot: ScreenSnapshot? = null
    /**
     * Caps the elements sent to the model in observations and interface diffs alike.
     */
    private val modelElementsLimit: Int get() = 250
    private var accessRevision = screen.appAccess.current().revision

    /** Screenshot cached for the duration of a freeze. */
    private var frozenScreenshotPng: ByteArray? = null
    /** Tree read cached for the duration of a freeze; null outside a freeze. */
    private var frozenTreeRead: TreeRead? = null
    /** Depth of [textOnly] blocks; reads inside take no screenshots. */
    private var textOnlyDepth = 0
    /** Depth of nested freezes. */
    private var frozenDepth = 0
    /** The last tree verdict, with OCR text folded in where it was read. */
    private var lastTree: TreeCheck? = null
    var lastOcrText: List<VisibleTextLine>? = null

    private var pendingProbe: EffectProbe? = null

    fun isFrozen(): Boolean = frozenDepth > 0

    /** Runs [block] with reads that take no screenshots. */
    suspend fun <T> textOnly(block: suspend () -> T): T {
        // A counter rather than a flag, so nested blocks keep screenshots off until the outermost
        // one ends.
        textOnlyDepth++
        try {
            return block()
        } finally {
            textOnlyDepth--
        }
    }

    /**
     * Freeze the page context for the duration of [block].
     *
     * Nested freezes reuse the outer one.
     */
    suspend fun <T> withFrozenContext(
        captureScreenshot: Boolean = false,
        block: suspend () -> T,
    ): T {
        if (frozenDepth == 0) {
            // An existing last snapshot is reused even when stale. Only without one is a fresh
            // read taken, before the depth rises, so it is a real read.
            val snap = lastSnapshot ?: snapshot()
            frozenSnapshot = snap
            // The tree read of the frozen page goes along with it.
            frozenTreeRead = lastTree?.let { TreeRead(it, lastOcrText, null) }
            if (captureScreenshot && !snap.protected) {
                if (frozenScreenshotPng == null) {
                    frozenScreenshotPng = try {
                        if (screen.isProtected()) null else screen.screenshotPng()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        rethrowAppAccess(e)
                        null
                    }
                }
            }
        }
        // The depth rises only after the setup, and the finally clears the cached context even
        // when [block] throws.
        frozenDepth++
        try {
            return block()
        } finally {
            if (--frozenDepth == 0) {
                frozenSnapshot = null
                frozenScreenshotPng = null
                frozenTreeRead = null
            }
        }
    }

    /** Freeze the page context until [unfreezePageContext]. */
    fun freezePageContext(
        frozenSnapshot: ScreenSnapshot? = lastSnapshot,
        screenshotPng: ByteArray? = null,
    ) {
        // A nested call ignores its arguments but still counts, so every call needs a matching
        // unfreezePageContext.
        if (frozenDepth == 0) {
            this.frozenSnapshot = frozenSnapshot
            this.frozenScreenshotPng = screenshotPng
                ?.takeUnless { frozenSnapshot?.protected == true }
            // The tree goes along with it.
            frozenTreeRead = lastTree?.let { TreeRead(it, lastOcrText, null) }
        }
        frozenDepth++
    }

    fun unfreezePageContext() {
        // Extra unfreeze calls are ignored, so the depth never goes negative.
        if (frozenDepth <= 0) return
        if (--frozenDepth == 0) {
            frozenSnapshot = null
            frozenScreenshotPng = null
            frozenTreeRead = null
        }
    }

    /** Screenshot, cached for the duration of a freeze. */
    suspend fun screenshotPngCached(): ByteArray? {
        if (!isFrozen()) {
            if (screen.isProtected()) return null
            // Outside a freeze, capture failures are not caught here and reach the caller.
            return screen.screenshotPng()
        }
        // A protected frozen page is never captured.
        val frozen = frozenSnapshot
        if (frozen != null && frozen.protected) {
            return null
        }
        val png = frozenScreenshotPng
        if (png != null) return png
        // The first capture during the freeze is cached, a failed one as null.
        val fetched = try {
            // Null is not told apart from "not fetched yet", so after a refused or failed capture,
            // a later call in the same freeze tries again.
            if (screen.isProtected()) null else screen.screenshotPng()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            rethrowAppAccess(e)
            null
        }
        frozenScreenshotPng = fetched
        return fetched
    }

    /** Signature of a screen from its package, element count and first 15 elements. */
    fun computeSignature(snapshot: ScreenSnapshot): Long {
        // The result is a 31-multiplier rolling hash, and Long overflow wraps silently. With no
        // package the hash starts at 0, then adds the element count. For example, 0 packages and 3
        // elements gives 3 before the per-element terms. Screens that differ only after the 15th
        // element but have the same count get the same signature.
        var sig = snapshot.packageName?.hashCode()?.toLong() ?: 0L
        sig = sig * 31 + snapshot.elements.size
        snapshot.elements.take(15).forEach { e ->
            sig = sig * 31 + e.name.hashCode()
            sig = sig * 31 + e.role.hashCode()
            sig = sig * 31 + (e.resourceId?.hashCode() ?: 0)
        }
        return sig
    }

    fun saveAppState(packageName: String, snapshot: ScreenSnapshot?) {
        // A null snapshot is stored with signature 0.
        val signature = snapshot?.let(::computeSignature) ?: 0L
        appSessions[packageName] = AppScreenState(
            packageName,
            snapshot,
            stabilizer?.exportState(),
            signature,
            System.currentTimeMillis(),
        )
    }

    fun saveCurrentAppState() {
        val packageName = lastSnapshot?.packageName ?: return
        saveAppState(packageName, lastSnapshot)
    }

    /** Restores the refs saved for [newPackage] if they are at most five minutes old. */
    fun restoreAppStateIfAvailable(newPackage: String): Boolean {
        val state = appSessions[newPackage] ?: return false
        // 5 × 60_000 = 300_000 ms. A fresh enough state reports true even when there were no refs
        // to restore.
        val expired = 5 * 60_000L
        if (System.currentTimeMillis() - state.timestampMs > expired) return false
        state.refStabilizerState?.let { stabilizer?.restoreState(it) }
        return true
    }

    fun getAppState(packageName: String): AppScreenState? = appSessions[packageName]
    fun getAppSessionStack(): Map<String, AppScreenState> = LinkedHashMap(appSessions)

    fun owns(snapshotId: String): Boolean {
        return snapshotId in issued || located.has(snapshotId)
    }

    /** Marks the interface stale after Hana moved the screen. */
    fun movedByHana() { stale = true }

    fun clearLocated() {
        located.clear()
        locatedInfo.clear()
        described = false
    }

    /** Drops everything read so far once the app access changed, then checks access if [current]. */
    suspend fun checkAppAccess(current: Boolean = true) {
        val access = screen.appAccess.current()
        // Only a change of revision drops the cached reads. Snapshot ids already issued and the
        // saved app states are kept.
        if (access.revision != accessRevision) {
            clearLocated()
            clearPrimed()
            lastSnapshot = null
            recentSnapshots.clear()
            readAt.clear()
            shown = null
            chain.clear()
            frozenSnapshot = null
            frozenScreenshotPng = null
            frozenTreeRead = null
            stale = true
            accessRevision = access.revision
        }
        if (current) screen.checkAppAccess()
    }

    suspend fun snapshot(internal: Boolean = false): ScreenSnapshot {
        // Inside a freeze, reads return the frozen snapshot.
        return if (isFrozen() && frozenSnapshot != null) {
            // Frozen reads count toward [reads] but add nothing to recentSnapshots, readAt or
            // issued.
            frozenSnapshot!!.also {
                reads++
                if (!internal) stale = false
                lastSnapshot = it
            }
        } else {
            val fresh = screen.snapshot()
            // On an app switch, save the refs of the app left and restore those of the app entered.
            val lastPkg = lastSnapshot?.packageName
            val curPkg = fresh.packageName
            // This runs before lastSnapshot is overwritten, so the refs saved belong to the app
            // being left. The entered app's refs are restored before stabilizer.next, so they
            // apply to this read.
            if (lastPkg != null && curPkg != null && lastPkg != curPkg) {
                saveAppState(lastPkg, lastSnapshot)
                restoreAppStateIfAvailable(curPkg)
            }
            val snap = stabilizer?.next(fresh)?.screen ?: fresh
            // Priming keeps the raw read under the stabilized id, so probe() can use the
            // unstabilized screen as its baseline. Any non-internal read clears it.
            primed = if (internal) snap.snapshotId to fresh else null
            reads++
            if (!internal) stale = false
            lastSnapshot = snap
            recentSnapshots.addLast(snap)
            readAt[snap.snapshotId] = System.currentTimeMillis()
            issued[snap.snapshotId] = Unit
            // Only the last 8 snapshots keep a read time, so probe() cannot reuse older ones.
            while (recentSnapshots.size > 8) {
                val evicted = recentSnapshots.removeFirst().snapshotId
                readAt.remove(evicted)
            }
            // A freeze without a snapshot adopts the first fresh read.
            if (isFrozen() && frozenSnapshot == null) {
                frozenSnapshot = snap
            }
            snap
        }
    }

    /** Current screen without side effects; failures other than app access read as no screen. */
    suspend fun peek(): ScreenSnapshot? {
        if (isFrozen() && frozenSnapshot != null) return frozenSnapshot
        return try {
            screen.peek()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            rethrowAppAccess(e)
            null
        }
    }

    suspend fun observe(withImage: Boolean, adaptiveImage: Boolean = false, recordFrame: Boolean = true): ToolExecution {
        val snapshot = snapshot()
        val (tree, ocrText, ocrStatus) = readTree(snapshot)
        lastOcrText = ocrText
        // A poor tree brings its own reason for an image when adaptive images are on.
        val autoImage = if (adaptiveImage && tree.poor) tree.reason else null
        val wantImage = withImage || autoImage != null
        val modelSnap = stabilizer?.latest
        if (modelSnap != null) {
            shown = modelSnap
            // Observing a full interface restarts the diff chain with this model snapshot as its
            // only base.
            chain.clear(); chain.add(modelSnap.snapshotId)
        }
        val read = interfaceRead(snapshot, ocrText ?: emptyList())
        val (elementsJson, elementsCut) = ScreenJson.elements(snapshot, modelElementsLimit)
        // A ticket is taken even when no frame is captured, so the recall always gets a row for
        // this read.
        val intShotId = shots.next()
        val result = okObj {
            // Web pages report their site, everything else its app.
            when (val web = snapshot.web) {
                null -> put("currentApp", snapshot.packageName ?: snapshot.unreadableApp)
                else -> {
                    put("currentSite", UrlHost.of(web.url))
                    put("url", web.url)
                    put("title", web.title)
                    put("tabId", web.tabId)
                }
            }
            snapshot.web?.dialog?.let { put("dialog", dialogJson(it)) }
            put("snapshotId", snapshot.snapshotId)
            put("screenshotId", intShotId)
            autoImage?.let { put("imageReason", it) }
            quality(tree)?.let { put("treeQuality", it) }
            ocrStatus?.let { put("ocr", it) }
            put("screenChangedDuringRead", snapshot.changedDuringRead)
            if (snapshot.changedDuringRead) put("note", NOTE_CHANGED_DURING_READ)
            snapshot.opened?.let { put("opened", openedJson(it)) }
            if (snapshot.protected) {
                put("protected", true)
                put("hint", HINT_PROTECTED)
            } else {
                val unreadable = unreadable(snapshot)
                val treeUnusable = unreadable != null
                val noRenderedText = ocrText.isNullOrEmpty()
                if (treeUnusable && noRenderedText) {
                    put("readable", false)
                    // Safe because treeUnusable means unreadable is not null.
                    put("hint", unreadable!!)
                } else if (snapshot.packageName == null && snapshot.elements.isEmpty() && !snapshot.hasWindow) {
                    put("hint", Feedback[surface.family.emptyHint])
                } else {
                    treeHint(tree, ocrStatus)?.let { put("hint", it) }
                }
            }
            put("viewport", buildJsonObject { put("width", snapshot.width); put("height", snapshot.height) })
            put("elements", elementsJson)
            // Phone screens with windows also get the window tree.
            if (surface.id == "phone" && snapshot.windows.isNotEmpty()) when (uiTreeFormat) {
                UiTreeFormat.JSON -> put("tree", UiTreeJson.windows(snapshot))
                UiTreeFormat.COMPACT -> put("tree", UiTreeCompact.format(snapshot))
            }
            ocrText?.let { put("visibleText", VisibleText.json(it)) }
            if (surface.id == "phone") ScreenMap.json(snapshot, ocrText ?: emptyList())?.let { put("screenMap", it) }
            // A poor phone tree gets the read text as pointable marks.
            if (surface.id == "phone" && tree.poor && !ocrText.isNullOrEmpty()) {
                put("visualMarks", buildJsonArray {
                    ocrText.forEachIndexed { i, l ->
                        add(buildJsonObject {
                            // The ref suffix is the line's index in ocrText, so refs follow the
                            // OCR line order.
                            put("ref", "@v_txt$i")
                            put("text", l.text)
                            put("bounds", JsonArray(l.bounds.map { JsonPrimitive(it) }))
                            // The center is the midpoint of entries 0 and 2 and of 1 and 3. For
                            // example, bounds [100, 200, 300, 260] give x = 200 and y = 230.
                            if (l.bounds.size == 4) put("center", buildJsonObject {
                                put("x", (l.bounds[0] + l.bounds[2]) / 2); put("y", (l.bounds[1] + l.bounds[3]) / 2)
                            })
                        })
                    }
                })
            }
            val webOmitted = snapshot.web?.omitted ?: 0
            put(
                "truncated",
                elementsCut > 0 || webOmitted > 0,
            )
            // "omitted" appears only when the web page dropped something, and then counts the
            // element cut too. A cut alone sets only "truncated".
            if (webOmitted > 0) put("omitted", elementsCut + webOmitted)
        }
        // Protected screens are never captured; textOnly reads take no screenshot.
        val frame = when {
            (!wantImage && !(recordFrames && recordFrame)) || textOnlyDepth != 0 || snapshot.protected -> null
            else -> screenshotPngCached()
        }
        // Without vision no PNG is kept in the recall.
        shots.remember(
            Recall(
                intShotId,
                shots.step,
                snapshot.packageName,
                frame.takeIf { visionEnabled },
                observationText(snapshot, ocrText ?: emptyList()),
            ),
        )
        // The frame may have been taken only for recording, so the image is attached only when one
        // was wanted.
        val image = frame.takeIf { wantImage }
        return ToolExecution(
            content = result,
            image = image,
            frame = frame,
            imageIds = listOfNotNull(image?.let { intShotId }),
            observations = listOf(read),
        )
    }

    /** Frame of the current screen, remembered in the recall under a new ticket. */
    suspend fun currentFrame(): Pair<ByteArray, Int>? {
        if (!visionEnabled) return null
        val snapshot = peek() ?: return null
        if (snapshot.protected) return null
        // A screen with no package, no elements and no window yields no frame.
        if (snapshot.packageName == null && snapshot.elements.isEmpty() && !snapshot.hasWindow) return null
        val frame = try {
            screenshotPngCached()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            rethrowAppAccess(e)
            null
        } ?: return null
        val id = shots.next()
        shots.remember(Recall(id, shots.step, snapshot.packageName, frame, screenText(snapshot)))
        return frame to id
    }

    /** Tree and, where allowed, image of the current screen in one glance. */
    suspend fun currentView(): ToolDispatcher.Glance? {
        if (!visionEnabled && !adaptiveVision) return null
        val snapshot = peek() ?: return null
        if (snapshot.packageName == null && snapshot.elements.isEmpty() && !snapshot.hasWindow) return null
        // Inside textOnly the read takes no image and records no frame.
        if (textOnlyDepth > 0) {
            val execution = try {
                observe(false, recordFrame = false)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                rethrowAppAccess(e)
                null
            } ?: return null
            // Without vision, a textOnly glance carries no image, only the tree and the ticket.
            val id = (execution.content["screenshotId"] as? JsonPrimitive)?.content?.toIntOrNull() ?: return null
            return ToolDispatcher.Glance(JsonObject(execution.content - "ok"), null, id, execution.observations)
        }
        // Adaptive: the image follows only for a poor tree.
        if (adaptiveVision) {
            val execution = try {
                // Passing visionEnabled as adaptiveImage means an image follows only for a poor
                // tree and only with vision on.
                observe(false, visionEnabled)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                rethrowAppAccess(e)
                null
            } ?: return null
            val id = (execution.content["screenshotId"] as? JsonPrimitive)?.content?.toIntOrNull() ?: return null
            return ToolDispatcher.Glance(JsonObject(execution.content - "ok"), execution.image, id, execution.observations)
        }
        val execution = try {
            observe(false)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            rethrowAppAccess(e)
            null
        } ?: return null
        val last = lastSnapshot ?: return null
        val id = (execution.content["screenshotId"] as? JsonPrimitive)?.content?.toIntOrNull() ?: return null
        // Falls back to a separate capture when observe recorded no frame, for example with frame
        // recording off.
        val image = if (last.protected) null else execution.frame ?: try {
            screenshotPngCached()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            rethrowAppAccess(e)
            null
        }
        // Give the recall row written by observe the picture.
        val recalls = shots.recalls
        if (image != null) {
            // The screenshot id is parsed back from observe's JSON, so a missing or non-numeric id
            // yields no glance.
            val idx = recalls.indexOfLast { it.id == id }
            if (idx >= 0) {
                val recall = recalls[idx]
                recalls[idx] = Recall(recall.id, recall.step, recall.app, image, recall.elementsText)
            }
        }
        return ToolDispatcher.Glance(JsonObject(execution.content - "ok"), image, id, execution.observations)
    }

    /** Put the current glance on the outcome of a write action. */
    suspend fun withFrame(r: ToolExecution): ToolExecution {
        // Without a glance the outcome is returned as it is, images included.
        val glance = currentView() ?: return r
        return r.with(
            content = JsonObject(
                r.content + ("screen" to glance.content) + ("screenshotId" to JsonPrimitive(glance.imageId)),
            ),
            images = listOfNotNull(glance.image),
            screenElements = (glance.content["elements"] as? JsonArray) ?: r.screenElements,
            imageIds = if (glance.image != null) listOf(glance.imageId) else emptyList(),
            observations = r.observations + glance.observations,
        )
    }

    /**
     * Put the interface delta of an action on the outcome.
     *
     * Needs stable refs: the delta is built on the stabilizer's latest model snapshot.
     */
    suspend fun withScreen(r: ToolExecution): ToolExecution {
        val snapshot = try {
            // Without stable refs, or without a latest model snapshot, the `!!` throws here.
            // Unless rethrowAppAccess rethrows it, the outcome is then returned unchanged, with no
            // screen delta.
            screen.waitStable(350)
            snapshot()
            stabilizer!!.latest!!
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            rethrowAppAccess(e)
            return r
        }
        // Diff against the shown interface only for short chains whose refs are all still visible.
        val canCompose = chain.isNotEmpty() && chain.size - 1 < 5 &&
            (visible == null || chain.all { visible!!.contains(it) })
        val raw = snapshot.screen
        val (tree, ocrText, ocrStatus) = readTree(raw)
        val intShotId = shots.next()
        val screenJson = if (raw.protected) {
            // A protected screen shows nothing and restarts the diff chain.
            shown = null; chain.clear()
            buildJsonObject {
                put("snapshotId", snapshot.snapshotId); put("currentApp", raw.packageName); put("full", false)
                put("protected", true); put("hint", HINT_PROTECTED); put("screenshotId", intShotId)
            }
        } else {
            val update = InterfaceUpdate.between(
                shown,
                snapshot,
                canCompose,
                modelElementsLimit,
            )
            // A full update becomes the new base, so the chain restarts before this id is added.
            shown = snapshot; if (update["full"] == JsonPrimitive(true)) chain.clear(); chain.add(snapshot.snapshotId)
            buildJsonObject {
                update.forEach { (key, value) -> put(key, value) }
                put("screenshotId", intShotId)
                ocrText?.let { put("visibleText", VisibleText.json(it)) }
                if (surface.id == "phone") ScreenMap.json(raw, ocrText ?: emptyList())?.let { put("screenMap", it) }
                if (raw.changedDuringRead) put("note", NOTE_CHANGED_DURING_READ)
                raw.opened?.let { put("opened", openedJson(it)) }
                raw.web?.dialog?.let { put("dialog", dialogJson(it)) }
                quality(tree)?.let { put("treeQuality", it) }
                ocrStatus?.let { put("ocr", it) }
                val unreadable = unreadable(raw)
                when {
                    unreadable != null && ocrText.isNullOrEmpty() -> {
                        put("readable", false); put("hint", unreadable)
                    }
                    else -> treeHint(tree, ocrStatus)?.let { hint ->
                        put("hint", hint)
                    }
                }
            }
        }
        val readText = observationText(raw, ocrText ?: emptyList())
        // An unchanged screen yields no new observation.
        val newObservation = if (lastRead() != readText) interfaceRead(raw, ocrText ?: emptyList()) else null
        val autoImage = if (adaptiveVision && visionEnabled && tree.poor) tree.reason else null
        // With adaptive vision, the image is wanted only for a poor tree.
        val wantImage = visionEnabled && (!adaptiveVision || autoImage != null)
        // This capture bypasses the freeze cache, so it is fresh even inside a freeze.
        val image = if ((!recordFrames && !wantImage) || textOnlyDepth != 0 || raw.protected) null else try {
            screen.screenshotPng()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            rethrowAppAccess(e)
            null
        }
        // Without vision no PNG is kept in the recall.
        val rec = image.takeIf { visionEnabled }
        shots.remember(Recall(intShotId, shots.step, raw.packageName, rec, readText))
        // Images the action already carries take precedence.
        val attached = rec.takeIf { wantImage && r.images.isEmpty() }
        val screenWithReason = if (autoImage != null) {
            JsonObject(screenJson + ("imageReason" to JsonPrimitive(autoImage)))
        } else {
            screenJson
        }
        return r.with(
            content = JsonObject(r.content + ("screen" to onSurface(screenWithReason))),
            frame = r.frame ?: image.takeIf { recordFrames },
            images = if (attached != null) listOf(attached) else r.images,
            screenElements = ScreenJson.elements(raw, modelElementsLimit).first,
            imageIds = if (attached != null) listOf(intShotId) else r.imageIds,
        ).observing(newObservation)
    }

    fun probeDone() { pendingProbe = null }

    /** Re-takes the pending probe's baseline, bounded in time, and marks the interface stale. */
    suspend fun reprobe() {
        val probe = pendingProbe ?: return
        stale = true
        // The 350 ms bound can expire between the two steps, leaving a new baseline screen with
        // the old frame grid.
        withTimeoutOrNull(350) {
            probe.before = peek()
            probe.frame = grid()
        }
    }

    fun clearPrimed() {
        primed = null
    }

    /**
     * Baseline for the effect verdict.
     *
     * Prefers the snapshot primed for [snapshotId], then the last snapshot if it is that one,
     * not stale and read within 1.5s; otherwise a fresh one.
     */
    suspend fun probe(snapshotId: String? = null): EffectProbe {
        val base = primed?.takeIf { it.first == snapshotId }?.second
        val take = base ?: snapshotId?.let { id ->
            val readTime = readAt[id] ?: 0L
            lastSnapshot?.takeIf { snapshot ->
                snapshot.snapshotId == id && !stale && System.currentTimeMillis() - readTime in 0L..1_500L
            }
        }
        // A primed snapshot is used once at most: it is dropped whether or not it matched.
        primed = null
        if (take == null) {
            var fresh: ScreenSnapshot? = null
            var before: FrameGrid? = null
            // On timeout either field may stay null, and the probe is then built with the nulls.
            withTimeoutOrNull(350) {
                fresh = peek()
                before = grid()
            }
            // Remembered so reprobe() can refresh this baseline later.
            return EffectProbe(fresh, before).also { pendingProbe = it }
        }
        var before: FrameGrid? = null
        withTimeoutOrNull(350) { before = grid() }
        return EffectProbe(take, before).also { pendingProbe = it }
    }

    internal suspend fun grid(): FrameGrid? = try {
        screen.frameGrid()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        rethrowAppAccess(e)
        null
    }

    /**
     * Put the effect verdict, with its hints, on the write action outcome.
     *
     * Facts the port reported (foreground app, value verification, settling) feed the verdict.
     */
    suspend fun withEffect(
        r: ToolExecution, probe: EffectProbe, verb: Verb,
        readsAtAction: Int, target: UiElement?, region: List<Int>?, typed: String?,
    ): ToolExecution {
        val content = r.content
        val openedElsewhere = content["opened"] as? JsonObject
        val facts = PortFacts(
            r.changed,
            (content["app_switched"] as? JsonPrimitive)?.content,
            content["verification"] == JsonPrimitive("match"),
            content["settled"] == JsonPrimitive(false),
            // Only an app opened on the user's screen counts.
            (openedElsewhere?.takeIf { it["onUserScreen"] == JsonPrimitive(true) }
                ?.get("package") as? JsonPrimitive)?.content,
        )
        val portReported = r.changed != null || content.containsKey("settled")
        val readSince = reads > readsAtAction

        fun judge(after: ScreenSnapshot?, next: FrameGrid?): ActionEffect = ActionEffect.classify(
            verb, probe.before, after, facts,
            FrameDiff.compare(probe.frame, next, region), target,
            typed, content["pressedEnter"] == JsonPrimitive(true),
            content["secret"] == JsonPrimitive(true),
        )

        // This verdict without after-screen or frame is the fallback when the 800 ms budget below
        // runs out.
        var effect: ActionEffect? = judge(null, null)
        var limitReached: String? = null
        val effectRef = Ref.ObjectRef<ActionEffect?>().apply { element = effect }
        val limitRef = Ref.ObjectRef<String?>()
        // The settle wait (350 ms) counts against the same 800 ms budget as the peek and the frame
        // grid.
        withTimeoutOrNull(800) {
            withEffectSteps(
                readSince, portReported, limitRef, probe, effectRef, verb, facts, region ?: emptyList(), target, typed, content,
            )
        }
        effect = effectRef.element ?: effect
        limitReached = limitRef.element

        var verdict = effect ?: return r
        // A poor phone tree cannot show the effect of the action.
        if (surface.id == "phone") {
            // The last tree verdict is preferred; the baseline's own quality is used only when
            // there is none.
            val quality = lastTree?.quality ?: probe.before?.let { TreeAdequacy.ofTree(it).quality }
            if (verdict.kind == EffectKind.NoEffect &&
                ActionEffect.treeBlind(verb, quality, probe.before, target, region)
            ) {
                verdict = verdict.copy(treeBlind = true)
            }
        }
        if (!content.containsKey("screen") && verdict.kind != EffectKind.NoEffect) {
            // An effect without a fresh screen leaves the model's interface stale.
            stale = true
        }
        val changed = verdict.kind != EffectKind.NoEffect
        val hints = listOfNotNull(
            limitReached?.let { Feedback.format("effect.limit_reached", "text" to it.take(120)) },
            EffectFeedback.hint(
                verdict,
                verb,
                content.containsKey("app_switched") || openedElsewhere != null,
            ),
            if (stale && verdict.kind != EffectKind.SmallChange) Feedback["effect.stale"] else null,
            (content["hint"] as? JsonPrimitive)?.content,
        )
        // The action's own hint is removed here and re-added joined with the effect hints into one
        // string. "changed" is rewritten only if the action reported it.
        val updated = JsonObject(
            (content - "hint") + ("effect" to verdict.toJson()) +
                (if (content.containsKey("changed")) mapOf("changed" to JsonPrimitive(changed)) else emptyMap()) +
                (if (verb == Verb.Scroll && verdict.kind == EffectKind.NoEffect) mapOf("atEnd" to JsonPrimitive(true)) else emptyMap()) +
                (if (stale) mapOf("interfaceStale" to JsonPrimitive(true)) else emptyMap()) +
                (limitReached?.let { mapOf("limitReached" to JsonPrimitive(it.take(120))) } ?: emptyMap()) +
                (if (hints.isNotEmpty()) mapOf("hint" to JsonPrimitive(hints.joinToString(" "))) else emptyMap()),
        )
        return r.with(content = updated, changed = changed)
    }

    /** Whether the phone tree of [s] is too poor to show an action's effect. */
    fun treeBlind(s: ScreenSnapshot): Boolean {
        if (surface.id == "phone") {
            // The snapshot's own quality comes first, and the last tree verdict is used only when
            // that is null.
            val quality = TreeAdequacy.ofTree(s).quality ?: lastTree?.quality
            if (quality == TreeQuality.Partial || quality == TreeQuality.Unusable) return true
        }
        return false
    }

    /** Waits up to [ms] for the UI to settle. */
    internal suspend fun settle(ms: Long) {
        try {
            screen.waitStable(ms)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            rethrowAppAccess(e)
        }
    }

    /** The opened app as JSON, with its hint as note. */
    private fun openedJson(o: OpenedElsewhere): JsonObject =
        JsonObject(o.toJson() + ("note" to JsonPrimitive(openedHint(o))))

    /** Hint for an app window whose tree holds nothing meaningful. */
    private fun unreadable(s: ScreenSnapshot): String? {
        val pkg = s.unreadableApp ?: return null
        if (s.elements.any { it.meaningful }) return null
        return Feedback.format("unreadable_window", "app" to pkg)
    }

    /** The read observation of a screen. */
    private fun interfaceRead(
        snapshot: ScreenSnapshot, ocr: List<VisibleTextLine> = emptyList(),
    ): Observation {
        val fields = inputFields(snapshot)
        val web = snapshot.web
        // Pages are placed by their URL, everything else by its app.
        val place = web?.url?.let { Place.page(it) } ?: snapshot.packageName?.let { Place.app(it) }
        return Observation(
            ObsKind.Read,
            observationText(snapshot, ocr),
            surface.id,
            place,
            snapshot.web?.title,
            trust = if (snapshot.web != null) Trust.Untrusted else Trust.Trusted,
            inputHints = InputHints(fields.names, fields.focused),
        )
    }

    /** Tree verdict of [snapshot], with OCR text read where the tree is not adequate. */
    private suspend fun readTree(snapshot: ScreenSnapshot): TreeRead {
        // Inside a freeze the cached verdict is returned whatever [snapshot] is passed, so OCR
        // runs at most once per freeze.
        if (isFrozen()) frozenTreeRead?.let { cached -> return cached }

        val tree = TreeAdequacy.ofTree(snapshot)
        // An adequate or protected tree skips OCR entirely.
        if (tree.quality == TreeQuality.Adequate || tree.quality == TreeQuality.Protected) {
            return TreeRead(tree, null, null).also {
                lastTree = it.tree
                if (isFrozen()) frozenTreeRead = it
            }
        }
        // A poor tree waits longer for the on-screen text.
        val waitMs = if (tree.poor) 1_200L else 600L
        val (ocr, ocrStatus) = visibleText(snapshot, waitMs)
        val enriched = TreeAdequacy.withText(tree, ocr)
        lastTree = enriched
        lastOcrText = ocr
        return TreeRead(
            enriched, ocr,
            ocrStatus.takeIf { quality(enriched) != null && ocr.isNullOrEmpty() },
        ).also { if (isFrozen()) frozenTreeRead = it }
    }

    /** On-screen text of a phone window and, where it is missing, why. */
    private suspend fun visibleText(snapshot: ScreenSnapshot, waitMs: Long): Pair<List<VisibleTextLine>?, String?> {
        if (
            surface.id != "phone" ||
            snapshot.protected ||
            !snapshot.hasWindow
        ) return null to null
        var timedOut = true
        // timedOut stays true only if the timeout fired. A null result from readVisibleText itself
        // leaves it false and reads as "unavailable".
        val raw = try {
            withTimeoutOrNull(waitMs) {
                screen.readVisibleText().also { timedOut = false }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            rethrowAppAccess(e)
            return null to "failed"
        }
        val ocr = raw ?: return null to if (timedOut) "timeout" else "unavailable"
        if (ocr.isEmpty()) return ocr to "empty"
        val legible = VisibleText.legible(ocr)
        if (legible.isEmpty()) return legible to "illegible"
        return VisibleText.missing(snapshot, legible) to null
    }

    /** The tree quality's wire name, only for a poor tree on the phone. */
    private fun quality(tree: TreeCheck): String? =
        tree.quality?.takeIf { surface.id == "phone" && tree.poor }?.wire

    /** Hint for a poor tree; the visual variants only when a locator exists. */
    private fun treeHint(tree: TreeCheck, ocrStatus: String? = null): String? {
        // The visual variants depend on the locator, which exists only with a vision service.
        if (quality(tree) == null) return null
        if (ocrStatus != null && locator != null) return Feedback.format("tree_poor.no_text.visual", "ocr" to ocrStatus)
        if (ocrStatus != null) return Feedback.format("tree_poor.no_text", "ocr" to ocrStatus)
        if (locator != null) return Feedback.format("tree_poor.visual", "tree_poor" to Feedback["tree_poor"])
        return Feedback["tree_poor"]
    }

    /** Fresh look at the screen; inside a freeze, the frozen page. */
    suspend fun freshLook(withImage: Boolean, extra: (suspend () -> Observation?)? = null): Look {
        // This reads the screen directly, bypassing the stabilizer, [reads], recentSnapshots and
        // the freeze adoption in snapshot().
        val snapshot = if (!isFrozen()) {
            try {
                screen.snapshot()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                rethrowAppAccess(e)
                null
            }
        } else {
            frozenSnapshot ?: try {
                screen.snapshot()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                rethrowAppAccess(e)
                null
            }
        }
        val image = if (withImage && snapshot != null && !snapshot.protected) {
            try {
                screenshotPngCached()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                rethrowAppAccess(e)
                null
            }
        } else {
            null
        }
        val tree = snapshot?.let { readTree(it) }
        // An empty read adds no observation.
        val read = snapshot
            ?.let { interfaceRead(it, tree?.ocr ?: emptyList()).takeIf { obs -> obs.text.isNotEmpty() } }
        // Extra observations are gathered only when a screen was read.
        val custom = if (snapshot != null) extra?.invoke() else null
        return Look(
            listOfNotNull(read, custom),
            image,
            snapshot?.protected == true,
        )
    }

    /** Renames the `currentApp` key to the surface's place key. */
    private fun onSurface(o: JsonObject): JsonObject {
        val key = surface.family.placeKey
        if (key != "currentApp") {
            if (!o.containsKey("currentApp")) return o
            val m = o.toMutableMap()
            m[key] = m.remove("currentApp") ?: JsonNull
            return JsonObject(m)
        }
        return o
    }

    /** Baseline of an action: the screen and its frame grid before it. */
    class EffectProbe(before: ScreenSnapshot?, frame: FrameGrid?) {
        var before: ScreenSnapshot? = before
            internal set
        var frame: FrameGrid? = frame
            internal set
    }
}
