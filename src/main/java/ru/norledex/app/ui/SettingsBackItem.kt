/*
 * Draws a back button that calls openSelectedChildDetails on the view model.
 */
package ru.norledex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.SettingsBackItem(viewModel: MashaViewModel, uiState: AppUiState) {
    val onBack = remember(viewModel) { viewModel::openSelectedChildDetails }
    TextButton(onClick = onBack) {
        // With no selected child the label ends after "Назад к", since the name falls back to an
        // empty string.
        Text("← Назад к ${uiState.selectedChild?.displayName ?: ""}")
    }
}
