/*
 * Shows the training session at an index as a clickable elevated card whose body comes from
 * SessionCardContent.
 */
package ru.norledex.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import ru.norledex.app.data.TrainingSession

@Composable
internal fun LazyItemScope.ResultsSessionItem(
    items: List<TrainingSession>,
    viewModel: MashaViewModel,
    index: Int
) {
    val session = items[index]
    // Remembering the click action per view model and session keeps one lambda across
    // recompositions until either changes.
    val onClick = remember(viewModel, session) { sessionOpenAction(viewModel, session) }
    ElevatedCard(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        SessionCardContent(session)
    }
}
