/*
 * Draws an eye icon that follows a shared password visibility flag, only reading the flag and
 * never changing it.
 */
package ru.norledex.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun PasswordVisibilityIcon(passwordVisible: MutableState<Boolean>) {
    // When the password is shown the icon offers hiding it (VisibilityOff), otherwise showing it,
    // and the description follows the same choice.
    Icon(
        imageVector = if (passwordVisible.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
        contentDescription = if (passwordVisible.value) "Скрыть пароль" else "Показать пароль",
    )
}
