/*
 * Verifies an email login code through the repository, then signs in the returned user.
 */
package ru.norledex.app.ui

suspend fun MashaViewModel.verifyEmailLoginCode(email: String, code: String, name: String) {
    // Throws IllegalArgumentException before any repository call.
    require(code.length == 6) { "Введите шестизначный код" }
    val user = repository.verifyEmailLoginCode(email.trim().lowercase(), code, name.trim())
    signedIn(user)
}
