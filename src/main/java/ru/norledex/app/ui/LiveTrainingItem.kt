package ru.norledex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.norledex.app.data.Child

private class LiveTrainingItem(val state: AppUiState, val child: Child) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        // This throws when no live training is set, so add this item only when one exists.
        val liveChildTraining = requireNotNull(state.liveChildTraining)
        AppCard(content = LiveTrainingCardContent(liveChildTraining, child))
    }
}
