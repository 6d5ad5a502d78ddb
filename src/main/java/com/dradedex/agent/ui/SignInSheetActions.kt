package com.dradedex.agent.ui

/** The sign-in sheet's callbacks; each defaults to doing nothing. */
class SignInSheetActions (
    val start: (SignInKind) -> Unit = {},
    val cancel: (SignInKind) -> Unit = {},
    val useApiKey: (SignInKind) -> Unit = {},
    val dismiss: () -> Unit = {},
)
