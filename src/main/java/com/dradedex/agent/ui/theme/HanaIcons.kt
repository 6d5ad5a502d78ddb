package com.dradedex.agent.ui.theme

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Chat
import androidx.compose.material.icons.automirrored.rounded.MenuBook
import androidx.compose.material.icons.automirrored.rounded.Message
import androidx.compose.material.icons.automirrored.rounded.Notes
import androidx.compose.material.icons.automirrored.rounded.VolumeOff
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Alarm
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.BugReport
import androidx.compose.material.icons.rounded.Build
import androidx.compose.material.icons.rounded.ChatBubble
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Code
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.DesktopWindows
import androidx.compose.material.icons.rounded.Devices
import androidx.compose.material.icons.rounded.Eco
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FindInPage
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material.icons.rounded.LightMode
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.PanTool
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material.icons.rounded.PriorityHigh
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Route
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.Terminal
import androidx.compose.material.icons.rounded.TouchApp
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The app's icon set, mapped onto Material's rounded icons. Some callers spell a name capitalised
 * (Globe, Close ...): those are the same icons under the other spelling.
 */
object HanaIcons {
    val alarm: ImageVector get() = Icons.Rounded.Alarm
    val apps: ImageVector get() = Icons.Rounded.Apps
    val back: ImageVector get() = Icons.AutoMirrored.Rounded.ArrowBack
    val bell: ImageVector get() = Icons.Rounded.Notifications
    val book: ImageVector get() = Icons.AutoMirrored.Rounded.MenuBook
    val bug: ImageVector get() = Icons.Rounded.BugReport
    val chart: ImageVector get() = Icons.Rounded.BarChart
    val chat: ImageVector get() = Icons.AutoMirrored.Rounded.Chat
    val chats: ImageVector get() = Icons.Rounded.Forum
    val check: ImageVector get() = Icons.Rounded.Check
    val chevron: ImageVector get() = Icons.Rounded.ChevronRight
    val chevronRight: ImageVector get() = Icons.Rounded.ChevronRight
    val clock: ImageVector get() = Icons.Rounded.Schedule
    val close: ImageVector get() = Icons.Rounded.Close
    val code: ImageVector get() = Icons.Rounded.Code
    val cursor: ImageVector get() = Icons.Rounded.TouchApp
    val desktop: ImageVector get() = Icons.Rounded.DesktopWindows
    val doc: ImageVector get() = Icons.Rounded.Description
    val exclaim: ImageVector get() = Icons.Rounded.PriorityHigh
    val eye: ImageVector get() = Icons.Rounded.Visibility
    val find: ImageVector get() = Icons.Rounded.FindInPage
    val gear: ImageVector get() = Icons.Rounded.Settings
    val globe: ImageVector get() = Icons.Rounded.Public
    val hand: ImageVector get() = Icons.Rounded.PanTool
    val heart: ImageVector get() = Icons.Rounded.Favorite
    val image: ImageVector get() = Icons.Rounded.Image
    val info: ImageVector get() = Icons.Rounded.Info
    val key: ImageVector get() = Icons.Rounded.Key
    val leaf: ImageVector get() = Icons.Rounded.Eco
    val lines: ImageVector get() = Icons.AutoMirrored.Rounded.Notes
    val link: ImageVector get() = Icons.Rounded.Link
    val message: ImageVector get() = Icons.AutoMirrored.Rounded.Message
    val messageCount: ImageVector get() = Icons.Rounded.ChatBubble
    val moon: ImageVector get() = Icons.Rounded.DarkMode
    val more: ImageVector get() = Icons.Rounded.MoreHoriz
    val mute: ImageVector get() = Icons.AutoMirrored.Rounded.VolumeOff
    val phone: ImageVector get() = Icons.Rounded.PhoneAndroid
    val pin: ImageVector get() = Icons.Rounded.PushPin
    val plus: ImageVector get() = Icons.Rounded.Add
    val refresh: ImageVector get() = Icons.Rounded.Refresh
    val route: ImageVector get() = Icons.Rounded.Route
    val screens: ImageVector get() = Icons.Rounded.Devices
    val search: ImageVector get() = Icons.Rounded.Search
    val shield: ImageVector get() = Icons.Rounded.Shield
    val spark: ImageVector get() = Icons.Rounded.AutoAwesome
    val star: ImageVector get() = Icons.Rounded.Star
    val sun: ImageVector get() = Icons.Rounded.LightMode
    val terminal: ImageVector get() = Icons.Rounded.Terminal
    val trash: ImageVector get() = Icons.Rounded.Delete
    val up: ImageVector get() = Icons.Rounded.KeyboardArrowUp
    val wrench: ImageVector get() = Icons.Rounded.Build

    @JvmField val Bell: ImageVector = bell
    @JvmField val Chat: ImageVector = chat
    @JvmField val Chats: ImageVector = chats
    @JvmField val ChevronRight: ImageVector = chevronRight
    @JvmField val Close: ImageVector = close
    @JvmField val Cursor: ImageVector = cursor
    @JvmField val Eye: ImageVector = eye
    @JvmField val Find: ImageVector = find
    @JvmField val Globe: ImageVector = globe
    @JvmField val Image: ImageVector = image
    @JvmField val Moon: ImageVector = moon
    @JvmField val Mute: ImageVector = mute
    @JvmField val Phone: ImageVector = phone
    @JvmField val Refresh: ImageVector = refresh
    @JvmField val Screens: ImageVector = screens
    @JvmField val Sparkle: ImageVector = spark
    @JvmField val Sun: ImageVector = sun
    @JvmField val VolumeOff: ImageVector = mute
    @JvmField val Wechat: ImageVector = chat
}
