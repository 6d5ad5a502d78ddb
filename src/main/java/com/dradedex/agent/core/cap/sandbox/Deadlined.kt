package com.dradedex.agent.core.cap.sandbox

/** 
 * [CharSequence] whose reads throw [SearchTimeout] once [System.nanoTime]
 * passes the deadline, so a regex scan over it can be cut off.
 */
internal class Deadlined(private val s: CharSequence, private val deadline: Long) :
    CharSequence {
    override val length: Int get() = s.length
    override fun get(index: Int): Char {
        if (System.nanoTime() > deadline) throw SearchTimeout()
        return s[index]
    }
    override fun subSequence(startIndex: Int, endIndex: Int): CharSequence =
        Deadlined(s.subSequence(startIndex, endIndex), deadline)
    override fun toString(): String = s.toString()
}
