/*
 * Holds the linked identities and sessions, both empty when not supplied.
 */
package ru.norledex.app.data

data class AccountSecurity(
    val identities: List<AuthIdentity> = emptyList(),
    val sessions: List<AccountSession> = emptyList(),
)
