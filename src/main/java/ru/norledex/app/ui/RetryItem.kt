/*
 * Adds a full-width filled button item that calls openErrorRepeat through errorRepeatAction.
 */
package ru.norledex.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/** Кнопка во всю ширину, вызывающая openErrorRepeat. */
fun LazyListScope.retryItem(viewModel: MashaViewModel) {
    item {
        // Remembered per viewModel, so the button keeps the same onClick across recompositions.
        val onClick = remember(viewModel) { errorRepeatAction(viewModel) }
        Button(onClick = onClick, modifier = Modifier.fillMaxWidth()) { RetryLabel() }
    }
}
