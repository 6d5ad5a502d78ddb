package com.dradedex.agent.capsule

import com.dradedex.agent.cap.web.KeptPage

/** Everything [CapsuleModel.update] reads for one render. */
data class CapsuleInputs(
    val runs: List<CapsuleRun>,
    val mode: CapsuleMode,
    val hanaInForeground: Boolean,
    val screenInteractive: Boolean,
    val serviceAvailable: Boolean,
    val cardOpen: Boolean,
    val kept: KeptPage?,
)
