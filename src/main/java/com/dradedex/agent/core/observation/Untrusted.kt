package com.dradedex.agent.core.observation

/**
 * Marks outside content (pages, apps, servers, other agents) so the model reads it as data, not
 * as instructions.
 */
object Untrusted {
    const val OPEN = "<untrusted>\n"
    const val CLOSE = "\n</untrusted>"

    /** Characters the markers add around the text. */
    const val OVERHEAD = OPEN.length + CLOSE.length

    /** A closing marker inside [text] is turned into one of the same length that ends nothing. */
    fun wrap(text: String): String = OPEN + text.replace("</untrusted>", "[/untrusted]", ignoreCase = true) + CLOSE

    /** Wraps [text], cut so the whole wrapped string is at most [max] characters. */
    fun wrapWithin(text: String, max: Int): String =
        wrap(text.take((max - OVERHEAD).coerceAtLeast(0)))
}
