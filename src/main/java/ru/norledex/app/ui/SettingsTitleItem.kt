/*
 * Shows the settings title with the selected child's name, or no name when no child is selected.
 */
package ru.norledex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.SettingsTitleItem(uiState: AppUiState) {
    ScreenTitle(
        "⚙️ Настройки",
        "Обучение · ${uiState.selectedChild?.displayName ?: ""}"
    )
}
