package com.dradedex.agent.ui

import com.dradedex.agent.core.knowledge.GuideCatalog
import com.dradedex.agent.memory.MemoryRuntime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Builds the memory screen's view model from [runtime]'s stores. Wiping all memory
 * and forgetting a single entry run on [runtime]'s own scope on [Dispatchers.IO];
 * the view model itself lives on [vmScope].
 */
internal suspend fun MemoryRuntime.createMemoryViewModel(
    vmScope: CoroutineScope,
): MemoryViewModel = this.let { runtime ->
    MemoryViewModel(
        store = runtime.store(),
        settings = runtime.settings(),
        skills = runtime.skills(),
        scope = vmScope,
        brokenNotice = runtime.file().brokenNotice,
        wipe = {
            runtime.scope.launch(Dispatchers.IO) {
                // Launched on runtime.scope rather than vmScope, so the callback returns before
                // the wipe finishes.
                runtime.wipeAll()
            }
        },
        onForgotten = { id ->
            runtime.scope.launch(Dispatchers.IO) {
                // A single entry is forgotten through the bulk strip call with a one-element set.
                runtime.stripMemory(setOf(id))
            }
        },
        runnableScripts = GuideCatalog.loadBundled().runnableScripts(),
        appDrafts = runtime.appKnowledge(),
    )
}
