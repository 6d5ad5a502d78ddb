package com.dradedex.agent.ui

// Default content type for list items: none.
internal object ChatDrawerItemDefault5 : (Any?) -> Any? {
    /**
     * Returning null for every item places all items under one shared content type.
     */
    override operator fun invoke(item: Any?): Nothing? {
        return null
    }
}
