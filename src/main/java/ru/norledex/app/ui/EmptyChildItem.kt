package ru.norledex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class EmptyChildItem(val viewModel: MashaViewModel) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        // Tapping the empty card opens the children screen.
        EmptyChildCard({ viewModel.navigate(AppScreen.Children) })
    }
}
