/*
 * Provides a full-width filled list-item button that makes the given child the view model's
 * selection and then moves to the settings screen.
 */
package ru.norledex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.norledex.app.data.Child

// Selects the child and opens the settings screen.
@Composable
internal fun LazyItemScope.OpenChildSettingsButton(
    viewModel: MashaViewModel,
    detailChild: Child,
    content: @Composable RowScope.() -> Unit,
) {
    // Each click calls selectChild before navigate, and the button fills the item width while
    // staying at least 60 dp tall.
    Button(
        onClick = {
            viewModel.selectChild(detailChild)
            viewModel.navigate(AppScreen.Settings)
        },
        modifier = Modifier.fillMaxWidth().heightIn(60.dp),
        content = content,
    )
}
