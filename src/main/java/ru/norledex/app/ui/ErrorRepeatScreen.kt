package ru.norledex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.norledex.app.data.ErrorAttempt

@Composable
fun ErrorRepeatScreen(state: AppUiState, viewModel: MashaViewModel) {
    val training = state.training
    // openErrorRepeat puts the training built from recent errors into the state; it runs like any other.
    if (training != null) {
        TrainingRun(state, training, viewModel, "🔁 Работа над ошибками") {
            viewModel.closeTraining()
            viewModel.navigate(AppScreen.Home)
        }
        return
    }
    val errors = state.errors
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        contentPadding = PaddingValues(top = 16.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { ScreenTitle("🔁 Работа над ошибками", "Повторим примеры, в которых были ошибки.") }
        if (errors.isEmpty()) {
            item {
                AppCard {
                    Text(
                        if (state.loading) "Собираем ошибки…" else "Ошибок для повторения нет 🎉",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold
                    )
                    if (!state.loading) {
                        Text("Все недавние примеры решены верно.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        OutlinedButton(
                            onClick = { viewModel.navigate(AppScreen.Training) },
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("🧮 К тренировке") }
                    }
                }
            }
        } else {
            // The errors stay listed when no training could be built from them; the button tries again.
            items(
                errors.size,
                ItemKeyLambda({ it.id }, errors),
                ItemContentTypeLambda(NullContentType, errors)
            ) { index -> ResultsAttemptItem(errors, index) }
            retryItem(viewModel)
        }
    }
}

/** Подпись кнопки повтора ошибок. */
@Composable
fun RowScope.RetryLabel() { Text("🔁 Повторить ошибки") }
