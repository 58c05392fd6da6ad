package ru.norledex.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class StarsMetricItem(
    private val state: AppUiState,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Full-width card showing the star balance as a bare number.
        MetricCard("${state.stars}", "⭐ текущий баланс", Modifier.fillMaxWidth())
    }
}
