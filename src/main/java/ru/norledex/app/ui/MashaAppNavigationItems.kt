/*
 * Adds one NavigationBarItem per entry in the RowScope of the caller's bar. The selected item
 * follows state.screen, and a tap hands the screen to viewModel.navigate.
 */
package ru.norledex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.MashaAppNavigationItems(items: List<NavigationItem>, viewModel: MashaViewModel, state: AppUiState) {
    // Items appear in list order. Several entries for the same screen would all show as selected.
    items.forEach { item ->
        NavigationBarItem(
            selected = state.screen == item.screen,
            onClick = { viewModel.navigate(item.screen) },
            // A new release not yet seen marks the profile, where the update history is.
            icon = { BadgedBox(badge = { if (item.screen == AppScreen.Profile && state.releaseNewBadge) Badge() }) { Text(item.icon) } },
            label = { Text(item.label) },
        )
    }
}
