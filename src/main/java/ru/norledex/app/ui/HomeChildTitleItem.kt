package ru.norledex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.norledex.app.data.Child

private class HomeChildTitleItem(val child: Child?) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        // A null child leaves the greeting with an empty name instead of failing.
        ScreenTitle("Привет, ${child?.displayName ?: ""} 👋", "Одна короткая цель за раз.")
    }
}
