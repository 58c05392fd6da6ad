/*
 * A lazy list item that shows the live training in an AppCard through LiveTrainingCardContent.
 */
package ru.norledex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.norledex.app.data.Child

internal fun LiveTrainingItem(state: AppUiState, child: Child): @Composable LazyItemScope.() -> Unit = {
        val liveChildTraining = requireNotNull(state.liveChildTraining)
        AppCard(content = LiveTrainingCardContent(liveChildTraining, child))
    }
