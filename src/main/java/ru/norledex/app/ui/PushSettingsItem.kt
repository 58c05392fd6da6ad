/*
 * Emits the push settings section as a lazy list item: a title above a card holding
 * PushPreferencesContent.
 */
package ru.norledex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
fun LazyItemScope.PushSettingsItem(
    state: AppUiState,
    model: MashaViewModel,
) {
    Text("🔔 Push-уведомления", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
    AppCard {
        PushPreferencesContent(state, model)
    }
}
