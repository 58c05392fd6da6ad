package ru.norledex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.norledex.app.data.Child

/**
 * Wraps the dashboard content in an AppCard as one lazy list item.
 */
private class DashboardItem(val state: AppUiState, val child: Child, val viewModel: MashaViewModel) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        AppCard(content = DashboardCardContent(state, child, viewModel))
    }
}
