/*
 * Shows the push master switch for this phone and, while it is on, one switch per notification
 * category. The switches read pushPreferences from state and send toggles to the model, so they
 * show a new value only after a new state arrives.
 */
package ru.norledex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

@Composable
fun ColumnScope.PushPreferencesContent(
    state: AppUiState,
    model: MashaViewModel,
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the labels the remaining width, keeping the Switch at the right edge.
        Column(Modifier.weight(1f)) {
            Text("Уведомления на этом телефоне", fontWeight = FontWeight.Bold)
            Text(
                if (state.pushPreferences.enabled) "🟢 Включены" else "⚪ Выключены",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Switch(checked = state.pushPreferences.enabled, onCheckedChange = model::setPushEnabled)
    }
    // Category switches are hidden entirely while pushes are off.
    if (state.pushPreferences.enabled) {
        // Each call passes a category key string plus its display label.
        PushCategorySwitch("schedule", "⏰ Тренировки", state, model)
        PushCategorySwitch("rewards", "🎁 Награды", state, model)
        PushCategorySwitch("results", "📊 Результаты", state, model)
        PushCategorySwitch("account", "🔐 Аккаунт", state, model)
    }
}
