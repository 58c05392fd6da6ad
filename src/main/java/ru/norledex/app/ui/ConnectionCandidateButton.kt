/*
 * Provides a full-width outlined list-item button that records a child as the connection candidate
 * by writing it into state owned by the caller. The button only sets the value, so whatever reads
 * connectionCandidate decides what happens next.
 */
package ru.norledex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.norledex.app.data.Child

// Marks the child as the candidate for connecting a new device.
@Composable
internal fun LazyItemScope.ConnectionCandidateButton(
    detailChild: Child,
    connectionCandidate: MutableState<Child?>,
    content: @Composable RowScope.() -> Unit,
) {
    // heightIn(56.dp) sets only a minimum height, so taller content can still grow the button, and
    // each click replaces any candidate already stored.
    OutlinedButton(
        onClick = { connectionCandidate.value = detailChild },
        modifier = Modifier.fillMaxWidth().heightIn(56.dp),
        content = content,
    )
}
