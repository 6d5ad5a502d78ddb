// Stand-in for speech recognition itself, shared by the speech stand-ins (DoubaoAsrServer,
// TranscriptionServer): a tiny recognizer over 16 kHz 16-bit mono PCM in which every letter is a
// tone. Letter i of a..z is a sine at 400 + 100*i Hz; a short pause separates letters, a pause of
// 100 ms or more separates words. It decodes whatever audio it is sent; ToneSpeech.say makes such
// audio from text.
package stubs

import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

object ToneSpeech {
    const val RATE = 16_000
    private const val FRAME = 320 // 20 ms
    private const val LETTER_MS = 120
    private const val GAP_MS = 40
    private const val WORD_GAP_MS = 200

    /** Audio for [text] (letters a-z and spaces). */
    fun say(text: String, amplitude: Int = 8_000): ShortArray {
        val out = ArrayList<Short>()
        fun silence(ms: Int) = repeat(RATE * ms / 1000) { out += 0 }
        text.lowercase().forEach { c ->
            if (c == ' ') silence(WORD_GAP_MS)
            else {
                val f = 400.0 + 100.0 * (c - 'a')
                repeat(RATE * LETTER_MS / 1000) { i -> out += (amplitude * sin(2 * PI * f * i / RATE)).toInt().toShort() }
                silence(GAP_MS)
            }
        }
        silence(WORD_GAP_MS)
        return out.toShortArray()
    }

    /** The text in [pcm]: letters held for two frames or more, words split by long pauses. */
    fun hear(pcm: ShortArray): String {
        val text = StringBuilder()
        var letter: Char? = null
        var run = 0
        var quiet = 0
        fun settle() {
            if (letter != null && run >= 2) text.append(letter)
            letter = null; run = 0
        }
        var at = 0
        while (at + FRAME <= pcm.size) {
            var sum = 0.0
            var crossings = 0
            for (i in at until at + FRAME) {
                sum += pcm[i].toDouble() * pcm[i]
                if (i > at && (pcm[i - 1] < 0) != (pcm[i] < 0)) crossings++
            }
            val rms = sqrt(sum / FRAME)
            if (rms < 500) {
                settle()
                quiet++
                if (quiet == 5 && text.isNotEmpty() && text.last() != ' ') text.append(' ')
            } else {
                quiet = 0
                val f = crossings / 2.0 * RATE / FRAME
                val i = ((f - 400) / 100).roundToInt()
                val c = if (i in 0..25) 'a' + i else null
                if (c != letter) { settle(); letter = c }
                run++
            }
            at += FRAME
        }
        settle()
        return text.toString().trim()
    }
}
