/*
 * Shows a horizontally scrolling row of filter chips, one for each child in the UI state, and
 * passes a tap on a chip to the view model's selectChild.
 */
package ru.norledex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.RewardRowItem(
    state: AppUiState,
    viewModel: MashaViewModel,
) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keys combine the reward-child- prefix with the child id, so they stay stable as the
            // list changes. A chip shows as selected only when its id matches the selected
            // child's, and no chip does when selectedChild is null.
            items(state.children, key = { "reward-child-${it.id}" }) { child ->
                FilterChip(
                    selected = state.selectedChild?.id == child.id,
                    onClick = { viewModel.selectChild(child) },
                    label = { Text(child.displayName) },
                )
            }
        }
    }
