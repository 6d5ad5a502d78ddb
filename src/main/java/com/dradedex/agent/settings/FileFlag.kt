package com.dradedex.agent.settings

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** An on/off setting kept as the presence of the file [name] in [dir]. */
internal class FileFlag(private val dir: File, name: String) {
    private val file = File(dir, name)

    private val _on = MutableStateFlow(file.isFile)
    val on: StateFlow<Boolean> = _on.asStateFlow()

    @Synchronized
    fun set(on: Boolean) {
        if (on) {
            dir.mkdirs()
            file.writeText("1")
        } else {
            file.delete()
        }
        _on.value = on
    }
}
