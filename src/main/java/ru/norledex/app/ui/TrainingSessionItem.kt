/*
 * Adds one elevated card per training session, each of which opens its own session on click.
 */
package ru.norledex.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import ru.norledex.app.data.TrainingSession

fun LazyListScope.trainingSessionItem(
    items: List<TrainingSession>,
    viewModel: MashaViewModel,
) {
    // Items are addressed by index with no key, and each one gets a null content type through
    // NullItemContentType.
    items(
        items.size,
        contentType = ContentTypeLookup(NullItemContentType, items),
    ) { index ->
        val session = items[index]
        // Keyed on both viewModel and session, so a different session at the same index gets a new
        // click action.
        val onClick = remember(viewModel, session) { sessionOpenAction(viewModel, session) }
        ElevatedCard(onClick = onClick, modifier = Modifier.fillMaxWidth()) { SessionCardContent(session) }
    }
}
