package ru.norledex.app.ui

@Throws(Throwable::class)
suspend fun MashaViewModel.requestEmailLoginCode(email: String) {
    // Trimmed, lowercased address is both sent and kept in state, so later steps see one form.
    val e = email.trim().lowercase()
    if (e.isBlank()) {
        throw IllegalArgumentException("Введите электронную почту")
    }
    val message = repository.requestEmailLoginCode(e)
    _state.value = _state.value.copy(
        authEmailCodeSentTo = e,
        message = message
    )
}
