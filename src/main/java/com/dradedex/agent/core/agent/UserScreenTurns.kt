package com.dradedex.agent.core.agent

import com.dradedex.agent.core.observation.Untrusted
import com.dradedex.agent.core.userscreen.UserScreen
import com.dradedex.agent.core.userscreen.UserScreenMessage
import com.dradedex.agent.core.userscreen.UserScreenPrompt
import com.dradedex.agent.core.userscreen.UserScreenSource
import java.time.ZoneId

/**
 * Turns a user message that carries a shared screen into the text the model reads: the user's
 * words, then the screen's app, time and text lines (only the basic facts when the app may no
 * longer be shared). Messages without a screen pass unchanged. A screen found is handed to [note]
 * (the run keeps it among its past screens).
 */
class UserScreenTurns(
    private val source: UserScreenSource,
    private val zone: ZoneId = ZoneId.systemDefault(),
    private val note: (UserScreen) -> Unit = {},
) {
    suspend fun asText(text: String): String {
        val parsed = UserScreenMessage.parse(text)
        val id = parsed.id ?: return text
        val screen = runCatching { source.screen(id) }.getOrNull()
            ?: return joined(parsed.words, "[Shared screen $id: no longer available]")
        note(screen)
        val head = "[Shared screen $id: ${screen.app} at ${UserScreenPrompt.time(screen.takenAt, zone)}]"
        if (screen.blocked || screen.lines.isEmpty()) return joined(parsed.words, head)
        val lines = screen.lines.joinToString("\n") { "(${it.x},${it.y}) ${it.text}" }
        return joined(parsed.words, head + "\n" + Untrusted.wrap(lines))
    }

    private fun joined(words: String, screen: String) =
        if (words.isBlank()) screen else "$words\n\n$screen"
}
