/*
 * Requests a password reset and puts the repository's reply into the state message.
 */
package ru.norledex.app.ui

@Throws(Throwable::class)
suspend fun MashaViewModel.requestPasswordReset(email: String) {
    // Checked before trimming; unlike the login-code request, letter case is kept.
    if (email.isBlank()) {
        throw IllegalArgumentException("Введите электронную почту")
    }
    _state.value = _state.value.copy(
        message = repository.requestPasswordReset(email.trim())
    )
}
