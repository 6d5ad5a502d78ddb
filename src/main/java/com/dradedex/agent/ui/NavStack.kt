package com.dradedex.agent.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue

/**
 * The page stack over the chat. [push] opens a page over the current one, [back] returns, [reset]
 * goes back to the chat, and [show] makes one page the only one (onboarding pages have no way back).
 * A page opened from the drawer reopens the drawer when the user comes back to the chat.
 */
class NavStack(initial: List<Route> = listOf(Route.Chat), reopen: Boolean = false) {
    private val routes = mutableStateListOf<Route>().apply { addAll(initial.ifEmpty { listOf(Route.Chat) }) }

    /** The drawer should open again when the chat shows, because the page now closing came from it. */
    var reopenDrawer by mutableStateOf(reopen)
        private set

    val current: Route get() = routes.last()

    val canGoBack: Boolean get() = routes.size > 1

    fun push(route: Route) {
        if (routes.last() != route) routes.add(route)
    }

    /** Opens [route] from the drawer: coming back to the chat reopens the drawer. */
    fun pushFromDrawer(route: Route) {
        push(route)
        reopenDrawer = true
    }

    fun back() {
        if (routes.size > 1) routes.removeAt(routes.lastIndex)
    }

    fun reset() {
        routes.clear()
        routes.add(Route.Chat)
        reopenDrawer = false
    }

    fun show(route: Route) {
        routes.clear()
        routes.add(route)
        reopenDrawer = false
    }

    /** The drawer has opened again: the request is used up. */
    fun drawerReopened() {
        reopenDrawer = false
    }

    companion object {
        val Saver: Saver<NavStack, Any> = Saver(
            save = { listOf(it.reopenDrawer.toString()) + it.routes.map(Route::name) },
            restore = { saved ->
                @Suppress("UNCHECKED_CAST")
                val list = saved as List<String>
                NavStack(list.drop(1).map(Route::valueOf), list.first().toBoolean())
            },
        )
    }
}

@Composable
fun rememberNavStack(): NavStack = rememberSaveable(saver = NavStack.Saver) { NavStack() }
