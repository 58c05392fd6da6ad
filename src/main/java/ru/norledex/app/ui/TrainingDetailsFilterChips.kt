/*
 * Renders two filter chips that switch the training details list between all tasks and errors
 * only. Both chips read the single trainingDetailsErrorsOnly flag and write it back through the
 * view model, so exactly one chip is selected and the selection mirrors the state.
 */
package ru.norledex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun TrainingDetailsFilterChips(
    state: AppUiState,
    model: MashaViewModel,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) on both chips splits the row width equally, and this chip's selected value is
        // the negation of the flag.
        FilterChip(
            selected = !state.trainingDetailsErrorsOnly,
            onClick = { model.setTrainingDetailsErrorsOnly(false) },
            label = { Text("Все задания") },
            modifier = Modifier.weight(1f)
        )
        FilterChip(
            selected = state.trainingDetailsErrorsOnly,
            onClick = { model.setTrainingDetailsErrorsOnly(true) },
            label = { Text("Только ошибки") },
            modifier = Modifier.weight(1f)
        )
    }
}
