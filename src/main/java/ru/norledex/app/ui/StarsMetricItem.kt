/*
 * Displays the current star balance from the UI state as a full-width metric card under a fixed
 * caption.
 */
package ru.norledex.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.StarsMetricItem(
    state: AppUiState,
) {
        MetricCard("${state.stars}", "⭐ текущий баланс", Modifier.fillMaxWidth())
    }
