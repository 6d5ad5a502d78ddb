/*
 * Gives the helper process a fixed static entry point that passes its arguments unchanged to
 * HelperProcess.main.
 */
package com.dradedex.agent.shell

import com.dradedex.agent.cap.phone.shell.HelperProcess
import java.lang.reflect.InvocationTargetException

/** 안정 진입점 — cap-phone 의 [HelperProcess] 로 그대로 넘긴다. */
object HelperMain {
    /**
     * Declares the reflection exceptions in the JVM signature, so Java callers must handle them
     * even though Kotlin does not check them.
     */
    @Throws(
        ClassNotFoundException::class,
        IllegalAccessException::class,
        InstantiationException::class,
        NoSuchFieldException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class,
    )
    @JvmStatic fun main(args: Array<String>) { HelperProcess.main(args) }
}
