/*
 * Turns DashboardCardContent into a lazy list item inside an AppCard, passing state, child and
 * view model through unchanged.
 */
package ru.norledex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.norledex.app.data.Child

internal fun DashboardItem(state: AppUiState, child: Child, viewModel: MashaViewModel): @Composable LazyItemScope.() -> Unit = {
        AppCard(content = DashboardCardContent(state, child, viewModel))
    }
