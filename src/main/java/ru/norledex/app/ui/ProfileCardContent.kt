/*
 * Builds the body of a profile card as a ColumnScope lambda from AppUiState, showing the user's
 * name, a non-blank email and a role label. Parent accounts also see their email-verification
 * status and, while unverified, a button that calls requestEmailVerification on the view model. A
 * logout button is always shown last.
 */
package ru.norledex.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * A null user gives an empty name and the child label, because a null role never equals "parent".
 */
@Composable
internal fun ProfileCardContent(state: AppUiState, viewModel: MashaViewModel): @Composable ColumnScope.() -> Unit = {
    Text(text = state.user?.displayName ?: "", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
    state.user?.email?.let { email ->
        if (email.isNotBlank()) {
            Text(text = email, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
    Text(text = if (state.user?.role == "parent") "Родитель" else "Ребёнок")
    if (state.user?.role == "parent") {
        // Inside this branch user is non-null, since a null user cannot have role "parent".
        Text(text = if (state.user.emailVerified) "✅ Почта подтверждена" else "⏳ Подтвердите почту")
        if (!state.user.emailVerified) {
            // Remembering the method reference keyed on viewModel keeps the same onClick instance
            // across recompositions until the view model changes.
            val onClick = remember(viewModel) {
                viewModel::requestEmailVerification
            }
            Button(onClick = onClick, modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp), content = ProfileVerifyEmailButtonContent)
        }
    }
    val onLogout = remember(viewModel) {
        viewModel::logout
    }
    OutlinedButton(onClick = onLogout, modifier = Modifier
        .fillMaxWidth()
        .heightIn(min = 52.dp), content = ProfileLogoutButtonContent)
}
