package com.dradedex.agent.core.action

/** What frames a tool's successful result contributes once the loop accepts it. */
enum class Frames {
    /** The loop's own frame for wherever it was (open/switch/back): the one the
     *  guard should see for this turn. Whole-screen tools only. */
    Caller,
    /** A fresh .Viewing frame, but only when the page actually changed (the
     *  content hash moved); an unchecked result contributes nothing. */
    WhenChanged,

    /** Nothing. */
    None,
}
