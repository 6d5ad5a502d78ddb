package com.dradedex.agent.ui

import android.content.Context
import android.graphics.Rect
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout

/**
 * The view the user's page is drawn in. A long press on the frame asks about the page; text
 * selected in the page gets an "Ask Hana" action that asks about the passage.
 */
class PageFrame(
    context: Context,
    private val onAskPage: () -> Unit,
    private val onAskSelection: (done: () -> Unit) -> Unit,
) : FrameLayout(context) {
    init {
        setOnLongClickListener { onAskPage(); true }
    }

    override fun startActionModeForChild(originalView: View, callback: ActionMode.Callback, type: Int): ActionMode? =
        super.startActionModeForChild(originalView, AskCallback(callback), type)

    /** Adds "Ask Hana" to the page's text selection actions. */
    private inner class AskCallback(private val inner: ActionMode.Callback) : ActionMode.Callback2() {
        override fun onGetContentRect(mode: ActionMode, view: View, outRect: Rect) {
            if (inner is ActionMode.Callback2) inner.onGetContentRect(mode, view, outRect)
            else super.onGetContentRect(mode, view, outRect)
        }
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            val shown = inner.onCreateActionMode(mode, menu)
            menu.add(Menu.NONE, ASK, Menu.FIRST, "Ask Hana")
            return shown
        }
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = inner.onPrepareActionMode(mode, menu)
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            if (item.itemId != ASK) return inner.onActionItemClicked(mode, item)
            onAskSelection { mode.finish() }
            return true
        }
        override fun onDestroyActionMode(mode: ActionMode) = inner.onDestroyActionMode(mode)
    }

    private companion object {
        const val ASK = 0x4a5
    }
}
