package com.dradedex.agent.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.res.stringResource
import com.dradedex.agent.R
import com.dradedex.agent.ui.theme.HanaIcons
import com.dradedex.agent.ui.theme.HanaSpace
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.HanaType

/** Back-arrow bar with a [title] and optional trailing [actions]. */
@Composable
fun TopBar(
    title: String,
    icon: ImageVector,
    onClick: () -> Unit,
    iconDescription: String,
    actions: @Composable RowScope.() -> Unit = {},
) {
    val c = HanaTheme.colors
    Row(
        Modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.statusBars)
            .heightIn(min = 52.dp)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onClick) { Icon(icon, contentDescription = iconDescription, tint = c.ink) }
        Text(
            title, style = HanaType.title, color = c.ink, maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f).padding(start = 4.dp),
        )
        actions()
    }
}

/** A scrolling sub page like [PageScaffold], with an optional [action] at the end of its top bar. */
@Composable
fun SubPage(
    title: String,
    onBack: () -> Unit,
    action: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    PageBackground {
        Column(Modifier.fillMaxSize()) {
            TopBar(title, HanaIcons.back, onBack, stringResource(R.string.back)) { action?.invoke() }
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .windowInsetsPadding(WindowInsets.navigationBars)
                    .padding(horizontal = HanaSpace.page),
            ) {
                content()
                Spacer(Modifier.height(HanaSpace.s24))
            }
        }
    }
}

/** One entry of an [ActionSheet]; [destructive] ones show in the bad colour. */
class SheetAction(val label: String, val destructive: Boolean = false, val onClick: () -> Unit)

/** Bottom sheet listing [actions] under a [title]; picking one dismisses the sheet, then runs it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ActionSheet(title: String, actions: List<SheetAction>, onDismiss: () -> Unit) {
    val c = HanaTheme.colors
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = c.surface) {
        Column(Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
            Text(
                title, style = HanaType.caption, color = c.ink3, maxLines = 2, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
            )
            actions.forEach { a ->
                Text(
                    a.label, style = HanaType.body, color = if (a.destructive) c.bad else c.ink,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onDismiss(); a.onClick() }
                        .padding(horizontal = 20.dp, vertical = 14.dp),
                )
            }
        }
    }
}

/** The app's confirmation dialog in theme colours. */
@Composable
fun HanaDialog(
    onDismiss: () -> Unit,
    title: @Composable () -> Unit,
    body: @Composable () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: (@Composable () -> Unit)? = null,
) {
    val c = HanaTheme.colors
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = confirmButton,
        dismissButton = dismissButton,
        title = title,
        text = body,
        containerColor = c.surface,
        titleContentColor = c.ink,
        textContentColor = c.ink2,
    )
}

/** Short messages from places that have a Context but no screen of their own. */
object DesignSystemGateway {
    fun toast(context: Context, text: Int) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }
}

/** The page content recorded for the glass bars to blur, and where it sits on screen. */
@Stable
class GlassBackdrop(val layer: GraphicsLayer) {
    var origin: Offset by mutableStateOf(Offset.Zero)
}

/** Same as [GlassBlurSupported], under the name some screens use. */
val glassBlurSupported: Boolean get() = GlassBlurSupported

/**
 * A thin scrollbar thumb at the end edge of a lazy list, sized by the share of items visible and
 * placed by the first visible one. Nothing is drawn while everything fits.
 */
fun Modifier.lazyListScrollbar(state: LazyListState): Modifier = drawWithContent {
    drawContent()
    val info = state.layoutInfo
    val total = info.totalItemsCount
    val visible = info.visibleItemsInfo.size
    if (total == 0 || visible >= total) return@drawWithContent
    val thumb = (size.height * visible / total).coerceAtLeast(24.dp.toPx())
    val top = (size.height - thumb) * state.firstVisibleItemIndex / (total - visible).coerceAtLeast(1)
    val w = 3.dp.toPx()
    drawRoundRect(
        color = androidx.compose.ui.graphics.Color.Gray.copy(alpha = 0.5f),
        topLeft = Offset(size.width - w - 2.dp.toPx(), top.coerceIn(0f, size.height - thumb)),
        size = Size(w, thumb),
        cornerRadius = CornerRadius(w / 2),
    )
}

/**
 * Tapping anywhere in this area that nothing else takes (no field, button or row) clears the focus,
 * which hides the keyboard.
 */
@Composable
fun KeyboardDismissArea(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    val focus = LocalFocusManager.current
    Box(
        modifier.pointerInput(focus) {
            awaitEachGesture {
                awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Final)
                val up = waitForUpOrCancellation(pass = PointerEventPass.Final)
                if (up != null && !up.isConsumed) focus.clearFocus()
            }
        },
        content = content,
    )
}

/** Marks a field so that taps on it never count as a tap outside for [KeyboardDismissArea]. */
fun Modifier.keepsKeyboard(): Modifier = pointerInput(Unit) {
    awaitEachGesture {
        awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Main)
        waitForUpOrCancellation(pass = PointerEventPass.Main)?.consume()
    }
}

/** [keepsKeyboard] applied to [modifier]. */
@JvmName("keepsKeyboardOf")
fun keepsKeyboard(modifier: Modifier): Modifier = modifier.keepsKeyboard()

