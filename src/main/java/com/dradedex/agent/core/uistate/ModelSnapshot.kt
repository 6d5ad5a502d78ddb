package com.dradedex.agent.core.uistate

/**
 * A port snapshot as the model sees it: [elements] carry the model's stable refs and [toPort]
 * maps each model ref back to the port's ref in [port].
 */
data class ModelSnapshot(
    val snapshotId: String,
    val port: ScreenSnapshot,
    val elements: List<UiElement>,
    val toPort: Map<String, String>,
) {
    /** The port snapshot under the model's id and refs. */
    val screen: ScreenSnapshot get() = port.copy(snapshotId = snapshotId, elements = elements)
}
