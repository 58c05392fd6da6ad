/*
 * Immutable value with a provider, a label and a verified flag; lastUsedAt defaults to an empty
 * string when omitted.
 */
package ru.norledex.app.data

data class AuthIdentity(
    val provider: String,
    val label: String,
    val verified: Boolean,
    val lastUsedAt: String = ""
)
