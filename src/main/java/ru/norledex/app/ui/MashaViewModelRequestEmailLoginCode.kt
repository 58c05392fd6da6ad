/*
 * Requests an email login code, then stores the address used and the repository's reply in state.
 */
package ru.norledex.app.ui

@Throws(Throwable::class)
suspend fun MashaViewModel.requestEmailLoginCode(email: String) {
    val normalizedEmail = email.trim().lowercase()
    if (normalizedEmail.isBlank()) {
        throw IllegalArgumentException("Введите электронную почту")
    }
    val message = repository.requestEmailLoginCode(normalizedEmail)
    _state.value = _state.value.copy(
        authEmailCodeSentTo = normalizedEmail,
        message = message
    )
}
