package com.dradedex.agent.core.knowledge

/**
 * How a finished run went. `wire` is the serialized form of each kind.
 */
enum class AppRunKind(
    val wire: String,
) {
    Done("done"),
    Bumpy("bumpy"),
    /**
     * Changing a wire string changes the serialized value; renaming the constant does not.
     */
    NotDone("not_done"),
}
