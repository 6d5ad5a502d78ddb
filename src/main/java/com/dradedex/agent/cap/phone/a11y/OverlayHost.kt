/*
 * Opens accessibility overlay windows that host Compose content through the service's
 * WindowManager, keeps track of them, and reports the usable screen area and the keyboard's top
 * edge. open attaches the lifecycle, saved-state and view-model owners to a frame, puts a
 * ComposeView inside it and builds the window parameters. It then moves the owners to RESUMED and
 * adds the frame to the WindowManager. On failure it destroys the owners and returns null; on
 * success it records the window, which closeAll later walks and forget removes. area and imeTop
 * read system window state and fall back on error.
 */
package com.dradedex.agent.cap.phone.a11y

import android.graphics.PixelFormat
import android.graphics.Rect
import android.util.Log
import android.view.WindowInsets
import android.view.WindowManager
import android.view.accessibility.AccessibilityWindowInfo
import android.widget.FrameLayout

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner

import com.dradedex.agent.i18n.AppLanguage

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart

/**
 * 通用遮罩宿主：借 [ScreenAccessibility] 的 WindowManager 通道，在屏上挂一层 Compose 遮罩。
 */
class OverlayHost(private val service: ScreenAccessibility) {

    /** 宿主开出去、尚未关的 window，供 [closeAll] 逐个关。 */
    private val windows = mutableListOf<OverlayWindow>()

    /**
     * 在屏上开一层 Compose 遮罩。回 null = 挂窗失败；遇 BadTokenException 时另拉起
     * 透明兜底 Activity。调用方必须处理 null 返回值。
     *
     * - [onOutside]：窗外触摸的回调，交给 [OverlayFrame]。
     * - [touchable] = false 时整窗不收触摸（FLAG_NOT_TOUCHABLE）。
     */
    fun open(
        placement: OverlayPlacement,
        onOutside: (() -> Unit)? = null,
        touchable: Boolean = true,
        content: @Composable () -> Unit,
    ): OverlayWindow? {
        // One owner set per window, so destroying it affects only that overlay's composition.
        val owners = OverlayOwners()
        // 挂上 ComposeView 所需的三组 Owner。
        val frame = OverlayFrame(service)
        // ComposeView looks these owners up in its view tree when attached, so they must be on an
        // ancestor before addView.
        frame.setViewTreeLifecycleOwner(owners)
        frame.setViewTreeSavedStateRegistryOwner(owners)
        frame.setViewTreeViewModelStoreOwner(owners)
        // 用按应用语言包装过的服务 context 建 ComposeView。
        val compose = ComposeView(AppLanguage.wrap(service))
        compose.setContent(content)
        frame.addView(compose, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
        ))
        // 窗外触摸交给框处理。
        frame.onOutside = onOutside

        // Wrap-content size means the window takes its size from the Compose content. Gravity and
        // offset from placement then position it.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
            // 不抢焦点、不拦窗外触摸、按整屏布局，并接收窗外触摸事件；
            // touchable = false 时整窗不收触摸。
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                    or (if (touchable) 0 else WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE),
            PixelFormat.TRANSLUCENT,
        )
        // 不按任何系统 inset 收缩窗口。
        params.setFitInsetsTypes(0)
        // 允许铺进刘海区。
        params.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        params.place(placement)

        // The handle is built before attaching but recorded only after addView succeeds. A failed
        // open therefore leaves nothing for closeAll.
        val window = OverlayWindow(this, frame, params, owners)

        // 挂窗前先把 Owner 推到 RESUMED。
        owners.start()
        // BadTokenException is itself a RuntimeException, so its clause must come first to take
        // the fallback path.
        try {
            wm().addView(frame, params)
        } catch (e: WindowManager.BadTokenException) {
            Log.w(TAG, "BadTokenException encountered, launching fallback transparent activity", e)
            // The owners were already RESUMED, so they are torn down before the window is dropped.
            owners.destroy()
            TransparentOverlayFallbackActivity.launch(service)
            return null
        } catch (e: RuntimeException) {
            Log.w(TAG, "overlay unavailable", e)
            owners.destroy()
            return null
        }

        // 在宿主登记：closeAll 时能逐个关。
        windows.add(window)
        return window
    }

    /**
     * 可见区域：屏宽高与系统栏、刘海的 insets，取自 [WindowMetrics]。取不到时回落到
     * DisplayMetrics，上下 inset 按 [FALLBACK_INSET_DP] 估算。
     */
    fun area(): OverlayArea {
        // Reads the current window bounds and the system bar and cutout insets, whether or not
        // those bars are visible.
        return try {
            val wm = wm()
            val metrics = wm.currentWindowMetrics
            val insets = metrics.windowInsets.getInsetsIgnoringVisibility(
                WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout(),
            )
            OverlayArea(
                width = metrics.bounds.width(),
                height = metrics.bounds.height(),
                left = insets.left, top = insets.top, right = insets.right, bottom = insets.bottom,
            )
        } catch (e: Throwable) {
            // 降级到 DisplayMetrics。
            val density = service.resources.displayMetrics
            // Converts dp to pixels, for example 24 dp at density 2.75 gives 66 px.
            val pad = (FALLBACK_INSET_DP * density.density).toInt()
            // Only top and bottom get the estimated inset; no side insets are passed.
            OverlayArea(density.widthPixels, density.heightPixels, top = pad, bottom = pad)
        }
    }

    /**
     * 键盘上沿：遍历 `windows` 找 [AccessibilityWindowInfo.TYPE_INPUT_METHOD]，取其屏上边界的
     * top。键盘不显示/识别不到 → null。窗口变化时重读，值不变不重发。
     */
    fun imeTop(): Flow<Int?> = service.windowChanges()
        .onStart { emit(Unit) }
        .map { readImeTop() }
        .distinctUntilChanged()

    /** 读当前输入法窗口的上沿；找不到、边界为空或出错时回 null。 */
    @Suppress("TooGenericExceptionCaught")
    internal fun readImeTop(): Int? {
        return try {
            // If no input-method window is listed, including when the list is empty, the result is
            // null.
            val ime = service.windows.firstOrNull {
                it.type == AccessibilityWindowInfo.TYPE_INPUT_METHOD
            } ?: return null
            // Empty bounds (zero or negative width or height) count as no keyboard. Bounds of (0,
            // 1600, 1080, 2400) give 1600.
            Rect().also { ime.getBoundsInScreen(it) }.takeIf { !it.isEmpty }?.top
        } catch (e: Throwable) {
            // Any failure reading windows is reported the same as no keyboard, so imeTop's flow
            // never errors from here.
            null
        }
    }

    /** 逐个 close 在途遮罩；先拷一份列表，close 可能经 [forget] 改动它。 */
    fun closeAll() { windows.toList().forEach { it.close() } }

    /**
     * Both callers invoke this inside their try blocks, so a null service here ends as a null
     * window or the fallback area.
     */
    internal fun wm(): WindowManager =
        service.getSystemService(android.view.WindowManager::class.java)!!

    /** 把关掉的 window 摘出在途列表。 */
    internal fun forget(window: OverlayWindow) { windows.remove(window) }

    private companion object {
        const val TAG = "HanaOverlay"
        const val FALLBACK_INSET_DP = 24
    }
}

/** 把站点写进 [WindowManager.LayoutParams]。 */
internal fun WindowManager.LayoutParams.place(placement: OverlayPlacement) {
    gravity = placement.gravity
    x = placement.x
    y = placement.y
}
