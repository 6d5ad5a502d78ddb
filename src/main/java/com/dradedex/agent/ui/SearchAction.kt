/*
 * Forwards each query string unchanged to the view model's search.
 */
package com.dradedex.agent.ui

class SearchAction(private val viewModel: MemoryViewModel) : (String) -> Unit {

    override fun invoke(query: String) {
        viewModel.search(query)
    }
}
