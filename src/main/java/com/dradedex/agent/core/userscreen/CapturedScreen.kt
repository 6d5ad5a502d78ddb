package com.dradedex.agent.core.userscreen

/**
 * A screen captured to share with a message: the [jpeg], what was read off it ([screen]) and the
 * apps it shows ([sourcePackages]; each must still be shareable when it is sent).
 */
class CapturedScreen(
    val jpeg: ByteArray,
    val screen: ScreenContent,
    val sourcePackages: Collection<String>,
)

/** The text read off a captured screen: the app's label and package, and its lines. */
data class ScreenContent(
    val app: String,
    val packageName: String?,
    val lines: List<UserScreenLine>,
)
