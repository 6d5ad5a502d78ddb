package com.dradedex.agent.capsule

import com.dradedex.agent.task.TaskRun
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch

// The run's state is watched in a child job; the frames, with repeats dropped off the main
// thread, feed the preview here.
internal suspend fun CoroutineScope.watchPreview(controller: CapsuleController, run: TaskRun) {
    // Launched so the state watch runs beside the frame collection, which suspends here.
    launch { controller.watchRunState(run) }
    run.frames
        .filterNotNull()
        .previewFrames(same = ::sameFrame)
        .flowOn(Dispatchers.Default)
        .collect(PreviewFrameCollector(controller))
}
