/*
 * Adds a full-width outlined button item that clears the activity day via selectActivityDay(null).
 */
package ru.norledex.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/** Сбросить выбор дня. */
fun LazyListScope.clearDayItem(viewModel: MashaViewModel) {
    item {
        // Keyed on viewModel, so the lambda is recreated only for a different view model.
        val onClick = remember(viewModel) {
            { viewModel.selectActivityDay(null) }
        }
        OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) { ClearDayLabel() }
    }
}
