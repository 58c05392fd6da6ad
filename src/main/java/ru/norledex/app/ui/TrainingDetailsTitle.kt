/*
 * Shows the details heading in bold titleLarge and switches to the error-work title while the
 * errors-only filter is on.
 */
package ru.norledex.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun TrainingDetailsTitle(state: AppUiState) {
    Text(
        if (state.trainingDetailsErrorsOnly) "Работа над ошибками" else "Задания",
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.Bold
    )
}
