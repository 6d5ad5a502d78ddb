package com.dradedex.agent.task

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.display.DisplayManager
import android.view.Display
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Whether the device is locked, and whether the display [displayId] (a task's virtual display;
 * -1 for none) is on, followed through the screen broadcasts and display changes until [close].
 */
class DeviceStateWatcher(private val context: Context, private val displayId: () -> Int) : AutoCloseable {
    private val keyguard = context.getSystemService(KeyguardManager::class.java)
    private val displays = context.getSystemService(DisplayManager::class.java)

    private val _locked = MutableStateFlow(readLocked())
    val locked: StateFlow<Boolean> = _locked.asStateFlow()

    private val _displayOn = MutableStateFlow(readDisplayOn())
    /** The watched display is on; true when no display is watched. */
    val displayOn: StateFlow<Boolean> = _displayOn.asStateFlow()

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) = refresh()
    }

    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(id: Int) = refresh()
        override fun onDisplayRemoved(id: Int) = refresh()
        override fun onDisplayChanged(id: Int) = refresh()
    }

    init {
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        context.registerReceiver(receiver, filter)
        displays?.registerDisplayListener(displayListener, null)
    }

    private fun readLocked() = keyguard?.isKeyguardLocked ?: false

    private fun readDisplayOn(): Boolean {
        val id = displayId()
        if (id < 0) return true
        return displays?.getDisplay(id)?.state?.let { it == Display.STATE_ON } ?: false
    }

    fun refresh() {
        _locked.value = readLocked()
        _displayOn.value = readDisplayOn()
    }

    override fun close() {
        runCatching { context.unregisterReceiver(receiver) }
        displays?.unregisterDisplayListener(displayListener)
    }
}
