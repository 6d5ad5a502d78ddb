package com.dradedex.agent.core.device

/** How the phone's lock screen is opened. */
enum class CredentialKind { Pin, Password }

/** Rules a lock-screen credential must meet before it is stored. */
object DeviceCredential {
    /** Android's lock screen takes 4 to 16 characters. */
    const val MIN = 4
    const val MAX = 16

    /** A PIN is digits only; a password needs at least one letter and no line breaks. */
    fun valid(kind: CredentialKind, secret: CharArray): Boolean {
        if (secret.size !in MIN..MAX) return false
        return when (kind) {
            CredentialKind.Pin -> secret.all { it in '0'..'9' }
            CredentialKind.Password -> secret.any { it.isLetter() } && secret.none { it == '\n' || it == '\r' }
        }
    }
}
