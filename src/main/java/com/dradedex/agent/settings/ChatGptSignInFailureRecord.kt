package com.dradedex.agent.settings

/** En sign-in-fejl: tidspunkt, art, valgfri kode og detalje. */
data class ChatGptSignInFailureRecord(
    val atMs: Long,
    val kind: String,
    val code: String?,
    val detail: String,
)
