/*
 * Shows one full-width action button under a training's details, and the button is chosen by the
 * signed-in user's role.
 */
package ru.norledex.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ru.norledex.app.data.TrainingDetails

@Composable
internal fun TrainingDetailsActions(
    state: AppUiState,
    model: MashaViewModel,
    details: TrainingDetails,
) {
    // A null user, or any role other than exactly "parent", falls to the else branch, so only
    // parents get the button that assigns error work for this session id.
    if (state.user?.role == "parent") {
        Button(
            onClick = { model.assignTrainingErrors(details.session.id) },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Назначить работу над ошибками") }
    } else {
        Button(
            onClick = model::openErrorRepeat,
            modifier = Modifier.fillMaxWidth()
        ) { Text("Повторить ошибки") }
    }
}
