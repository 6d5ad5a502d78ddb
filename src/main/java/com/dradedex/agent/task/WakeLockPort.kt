/*
 * Abstracts acquiring and releasing a wake lock behind two calls.
 */
package com.dradedex.agent.task

interface WakeLockPort {
    fun acquire()
    fun release()
}
