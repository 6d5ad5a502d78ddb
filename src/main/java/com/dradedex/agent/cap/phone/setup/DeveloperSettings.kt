package com.dradedex.agent.cap.phone.setup

import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings

object DeveloperSettings {
    /**
     * Settings.Global has no public constant for this key, so the raw name is used.
     */
    const val ADB_WIFI_ENABLED = "adb_wifi_enabled"

    /**
     * These URIs let a ContentObserver watch each setting for changes.
     */
    val developerOptionsUri: Uri = Settings.Global.getUriFor(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED)
    val wirelessDebuggingUri: Uri = Settings.Global.getUriFor(ADB_WIFI_ENABLED)
    val usbDebuggingUri: Uri = Settings.Global.getUriFor(Settings.Global.ADB_ENABLED)

    /**
     * A setting that was never written reads as the default 0, so it counts as off.
     */
    fun developerOptions(cr: ContentResolver): Boolean =
        Settings.Global.getInt(cr, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1

    fun wirelessDebugging(cr: ContentResolver): Boolean =
        Settings.Global.getInt(cr, ADB_WIFI_ENABLED, 0) == 1

    /**
     * Whether the `adb_wifi_enabled` setting is absent on this device. An unreadable key is presumed
     * present so we don't hide a feature over a read error.
     */
    fun wirelessDebuggingMissing(cr: ContentResolver): Boolean = runCatching {
        // getString returns null when the key has never been written. If the read throws, the key
        // counts as present.
        Settings.Global.getString(cr, ADB_WIFI_ENABLED) == null
    }.getOrDefault(false)

    /** Whether no activity resolves for the Developer options page on this device. */
    fun developerOptionsPageMissing(pm: PackageManager): Boolean = runCatching {
        // A null result means no activity handles the action. If the lookup throws, the page
        // counts as present.
        pm.resolveActivity(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS), 0) == null
    }.getOrDefault(false)

    /**
     * Flip Wireless debugging on by writing the global directly. This needs WRITE_SECURE_SETTINGS,
     * so it returns false whenever the write is refused.
     */
    fun turnOnWirelessDebugging(cr: ContentResolver): Boolean = runCatching {
        // Without the permission, putInt throws and the result is false. A false return from
        // putInt is also passed through.
        Settings.Global.putInt(cr, ADB_WIFI_ENABLED, 1)
    }.getOrDefault(false)

    fun usbDebugging(cr: ContentResolver): Boolean =
        Settings.Global.getInt(cr, Settings.Global.ADB_ENABLED, 0) == 1

    /** About phone, falling back to the main Settings screen. */
    fun aboutPhone(): List<Intent> = listOf(
        Intent(Settings.ACTION_DEVICE_INFO_SETTINGS),
        Intent(Settings.ACTION_SETTINGS),
    )

    /** Developer options, falling back to the main Settings screen. */
    fun developerOptionsPage(): List<Intent> = listOf(
        Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS),
        Intent(Settings.ACTION_SETTINGS),
    )

    /** Settings extras and preference keys used to open Developer options with one switch highlighted. */
    private const val EXTRA_SHOW_FRAGMENT_ARGS = ":settings:show_fragment_args"
    /**
     * The key names the preference to scroll to and highlight. It is sent both as a top-level
     * extra and inside the fragment-args bundle.
     */
    private const val EXTRA_FRAGMENT_ARG_KEY = ":settings:fragment_args_key"
    private const val USB_DEBUGGING_KEY = "enable_adb"
    private const val WIRELESS_DEBUGGING_KEY = "toggle_adb_wireless"

    fun usbDebuggingPage(): List<Intent> = highlighted(USB_DEBUGGING_KEY)

    fun wirelessDebuggingPage(): List<Intent> = highlighted(WIRELESS_DEBUGGING_KEY)

    private fun highlighted(focusKey: String): List<Intent> {
        val withFocus = Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
            .putExtra(EXTRA_FRAGMENT_ARG_KEY, focusKey)
            .putExtra(EXTRA_SHOW_FRAGMENT_ARGS, Bundle().apply { putString(EXTRA_FRAGMENT_ARG_KEY, focusKey) })
        // The highlighted intent comes first, then plain Developer options, then main Settings, as
        // fallbacks in that order.
        return listOf(withFocus) + developerOptionsPage()
    }

    fun wifiPage(): List<Intent> = listOf(
        Intent(Settings.ACTION_WIFI_SETTINGS),
        Intent(Settings.ACTION_SETTINGS),
    )
}
