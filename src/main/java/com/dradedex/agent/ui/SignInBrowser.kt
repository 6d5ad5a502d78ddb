package com.dradedex.agent.ui

/** The platform side of a provider sign-in. */
interface SignInBrowser {
    /** Open the provider's sign-in at [url]. */
    fun open(url: String)

    /** Return to the app. */
    fun returnToApp()

    /** The page text for the given [failure]. */
    fun page(failure: String?): String
}
