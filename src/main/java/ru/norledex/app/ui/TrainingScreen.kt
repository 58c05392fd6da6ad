/*
 * Shows the training section of the app. With no current training it lists the child's enabled
 * topics under a start button for a mixed training; with one, it hands the whole screen to
 * TrainingRun. TrainingRun picks exactly one view in a fixed order: the finish summary, the pause
 * card, the feedback after an answer, or the task card with its answer field, countdown, help and
 * stop controls. Every button only calls MashaViewModel, and the screen redraws from the next
 * AppUiState it publishes. The only local state is the typed answer, the seconds left and whether
 * the stop dialog is open.
 */
package ru.norledex.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import ru.norledex.app.data.OfflineSyncStatus
import ru.norledex.app.data.Topic
import ru.norledex.app.data.Training
import ru.norledex.app.data.TrainingFeedback
import ru.norledex.app.data.TrainingHelp

/**
 * Entry composable for the training tab; it returns early, so the topic list and a running
 * training are never drawn together.
 */
@Composable
fun TrainingScreen(state: AppUiState, viewModel: MashaViewModel) {
    val training = state.training
    // A current training replaces the topic list until the child closes its summary.
    if (training != null) {
        TrainingRun(state, training, viewModel, "🧮 Тренировка") { viewModel.closeTraining() }
        return
    }
    // Topics switched off for this child are not offered.
    val topics = state.topics.filter { it.enabledForChild }
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        contentPadding = PaddingValues(top = 16.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { ScreenTitle("🧮 Тренировка", "Выбери тему или начни смешанную тренировку.") }
        // The note also shows while online if results still wait to be sent; in that case
        // OfflineTrainingNote draws only the pending-count line.
        if (state.offlineSync.offline || state.offlineSync.pendingEvents > 0) {
            item { OfflineTrainingNote(state.offlineSync) }
        }
        item {
            // Without a topic the server mixes the child's topics; offline it takes a downloaded pack.
            Button(
                onClick = { viewModel.startTraining(null) },
                enabled = !state.loading,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp)
            ) { Text("▶️ Начать тренировку") }
        }
        // The mixed-training button above stays available even when this placeholder is shown.
        if (topics.isEmpty()) {
            item { Text("Темы пока не назначены.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        // Items are keyed by topic id, so Compose keeps each card's state with its topic when the
        // list changes; duplicate ids would break the lazy list's unique-key rule. Every item gets
        // a null content type.
        @Suppress("UNCHECKED_CAST")
        items(
            topics.size,
            TrainingScreenItemsKey({ it.id }, topics),
            TrainingScreenItemsContentType(TrainingScreenItemsNullContentType, topics),
            TrainingScreenItemContent(topics, viewModel) as @Composable LazyItemScope.(Int) -> Unit
        )
    }
}

/** Нажатие на карточку темы: тренировка по этой теме. */
internal class TrainingScreenTopicClick(
    private val viewModel: MashaViewModel,
    private val topic: Topic,
) : () -> Unit {
    /**
     * Starts a training limited to this one topic, unlike the null topic passed by the
     * mixed-training button.
     */
    override fun invoke() {
        viewModel.startTraining(topic.id)
    }
}

/** Содержимое карточки темы: название, описание и пример. */
@Composable
internal fun TrainingScreenTopicContent(topic: Topic) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(topic.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        // Blank description and example lines are left out rather than drawn as empty text.
        if (topic.description.isNotBlank()) {
            Text(topic.description, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        if (topic.example.isNotBlank()) Text("Например: ${topic.example}")
    }
}

/**
 * The order here is the order of the radio buttons, and the first entry is the dialog's
 * preselected reason; the chosen text is passed to stopTraining as it stands.
 */
private val stopReasons = listOf("Устал(а)", "Слишком трудно", "Нет времени", "Другое")

/**
 * The running training: task, answer, countdown, feedback, help, pause, stop and the finish
 * summary. onDone leaves the summary.
 */
@Composable
internal fun TrainingRun(
    state: AppUiState,
    training: Training,
    viewModel: MashaViewModel,
    title: String,
    onDone: () -> Unit,
) {
    // Not keyed to the training, so it is only closed by the dialog's own buttons.
    var stopDialog by remember { mutableStateOf(false) }
    val task = training.task
    // Kept here, not in the task card, so a pause doesn't restart the countdown.
    var remaining by remember(training.id, task?.id) { mutableIntStateOf(training.timePerTaskSeconds) }
    // A per-task mode with zero seconds gets no countdown and no timeout.
    val perTask = training.timeMode == "per_task" && training.timePerTaskSeconds > 0
    // The countdown runs only while the task waits for an answer; help and pause hold it.
    val running = perTask && task != null && !training.finished && training.status == "active"
    // The effect restarts whenever running changes. With 3 seconds left it waits three times,
    // reaches 0 and calls timeout. A pause sets running to false, which cancels the coroutine
    // inside delay, so timeout is skipped and remaining keeps its value. On resume, counting
    // continues from that value. If running becomes true with 0 left, timeout fires at once.
    LaunchedEffect(training.id, task?.id, running) {
        while (running && remaining > 0) {
            delay(1000)
            remaining -= 1
        }
        if (running) viewModel.timeout()
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        ScreenTitle(title, training.topicTitle.ifBlank { "Смешанная тренировка" })
        if (state.offlineSync.offline || state.offlineSync.pendingEvents > 0) OfflineTrainingNote(state.offlineSync)
        // Branch order matters: finished wins over any status, and pause wins over feedback. With
        // no task and none of these states, only the title and note are drawn.
        when {
            training.finished -> {
                training.feedback?.let { TrainingFeedbackCard(it) }
                TrainingSummary(training, onDone)
            }
            training.status == "paused" -> AppCard {
                Text("⏸ Пауза", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                Text("Выполнено ${training.answeredCount} из ${training.taskCount}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                Button(
                    onClick = { viewModel.resumeTraining() },
                    enabled = !state.loading,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("▶️ Продолжить") }
                // Stopping from the pause card opens the same reason dialog as the Stop button
                // under a task.
                OutlinedButton(onClick = { stopDialog = true }, modifier = Modifier.fillMaxWidth()) { Text("⏹ Завершить") }
            }
            // After an answer the training already carries the next task, so only the feedback shows.
            training.status == "feedback" -> {
                training.feedback?.let { TrainingFeedbackCard(it) }
                // Asks the view model to move past the feedback to the task the training already
                // holds.
                Button(
                    onClick = { viewModel.continueTraining() },
                    enabled = !state.loading,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp)
                ) { Text("Дальше ➜") }
            }
            task != null -> {
                // Keyed to the task, so the field is cleared for each new task.
                var answer by remember(training.id, task.id) { mutableStateOf("") }
                AppCard {
                    Text("Задание ${task.position} из ${training.taskCount}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // The bar shows tasks done before this one: task 3 of 10 gives 2 / 10 = 0.2. A
                    // task count of 0 is guarded to avoid dividing by zero.
                    LinearProgressIndicator(
                        progress = { if (training.taskCount == 0) 0f else (task.position - 1).toFloat() / training.taskCount },
                        modifier = Modifier.fillMaxWidth()
                    )
                    // The counter turns to the error colour from 5 seconds down.
                    if (perTask) {
                        Text(
                            "⏱ Осталось $remaining с",
                            color = if (remaining <= 5) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    Text(task.question, style = MaterialTheme.typography.displaySmall, fontWeight = FontWeight.Bold)
                    // Only an optional minus and digits get into the field.
                    AppField(answer, { value -> if (value.matches(Regex("-?\\d*"))) answer = value }, "Ответ", KeyboardType.Number)
                    // The filter lets through "", "-" and over-long numbers such as "99999999999",
                    // which toIntOrNull rejects, so the button stays disabled for them and toInt
                    // in onClick only runs on a valid Int.
                    Button(
                        onClick = { viewModel.answer(answer.toInt()) },
                        enabled = answer.toIntOrNull() != null && !state.loading,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 52.dp)
                    ) { Text("Ответить") }
                }
                // While a hint is open, its card replaces the Help button below.
                training.help?.let { help -> TrainingHelpCard(help, state.loading, viewModel) }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Help is offered only when both the training and the child's settings allow it.
                    if (training.help == null && training.helpEnabled && state.settings?.trainingHelpEnabled != false) {
                        // Settings that are null count as allowing help, since only an explicit
                        // false hides the button. The first request passes false; the help card's
                        // next-hint button passes true.
                        OutlinedButton(onClick = { viewModel.requestTrainingHelp(false) }, modifier = Modifier.weight(1f)) { Text("💡 Помощь") }
                    }
                    OutlinedButton(onClick = { viewModel.pauseTraining() }, modifier = Modifier.weight(1f)) { Text("⏸ Пауза") }
                    OutlinedButton(onClick = { stopDialog = true }, modifier = Modifier.weight(1f)) { Text("⏹ Стоп") }
                }
            }
        }
    }
    // Drawn outside the column so it overlays whichever view is current. onStop closes the dialog
    // before calling stopTraining.
    if (stopDialog) {
        StopTrainingDialog(
            onStop = { reason ->
                stopDialog = false
                viewModel.stopTraining(reason)
            },
            onDismiss = { stopDialog = false }
        )
    }
}

/**
 * Any kind other than "correct" is shown as a wrong answer.
 */
@Composable
private fun TrainingFeedbackCard(feedback: TrainingFeedback) {
    AppCard {
        Text(
            if (feedback.kind == "correct") "✅ Правильно!" else "❌ Неверно",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            color = if (feedback.kind == "correct") MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
        )
        // The text carries the right answer after a mistake.
        if (feedback.text.isNotBlank()) Text(feedback.text)
        // A streak of 1 is not shown; the line appears from 2 in a row.
        if (feedback.streak > 1) Text("🔥 ${feedback.streak} подряд", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
private fun TrainingHelpCard(help: TrainingHelp, loading: Boolean, viewModel: MashaViewModel) {
    AppCard {
        // Shows the hint step, for example step 2 of 3, and whether this example can still earn a
        // star.
        Text("💡 Подсказка · шаг ${help.level} из ${help.maxLevel}", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Text(help.text)
        Text(
            if (help.starAvailable) "⭐ Звезда за пример ещё доступна" else "За этот пример звезда уже не начисляется",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The next-hint button disappears on the last step, leaving only Close.
            if (help.hasNext) {
                Button(onClick = { viewModel.requestTrainingHelp(true) }, modifier = Modifier.weight(1f), enabled = !loading) { Text("Ещё подсказка") }
            }
            OutlinedButton(onClick = { viewModel.closeTrainingHelp() }, modifier = Modifier.weight(1f)) { Text("Закрыть") }
        }
    }
}

/**
 * A stopped training gets its own heading; every other finished status is shown as completed.
 */
@Composable
private fun TrainingSummary(training: Training, onDone: () -> Unit) {
    AppCard {
        Text(
            if (training.status == "stopped") "⏹ Тренировка остановлена" else "🎉 Тренировка завершена!",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold
        )
        Text(
            "${training.resultPercent}%",
            style = MaterialTheme.typography.displaySmall,
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Black
        )
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            MetricCard("${training.correctCount}", "✅ верно", Modifier.weight(1f))
            MetricCard("${training.errorCount}", "❌ ошибок", Modifier.weight(1f))
        }
        // Only positive star counts get a plus sign: 3 shows "+3", while 0 shows "0".
        MetricCard(
            if (training.starsAwarded > 0) "+${training.starsAwarded}" else "${training.starsAwarded}",
            "⭐ звёзд за тренировку",
            Modifier.fillMaxWidth()
        )
        // Leaves the summary through the caller's onDone; TrainingScreen passes closeTraining,
        // which brings back the topic list.
        Button(onClick = onDone, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)) { Text("Готово") }
    }
}

@Composable
private fun StopTrainingDialog(onStop: (String) -> Unit, onDismiss: () -> Unit) {
    // The dialog leaves composition when closed, so each opening starts again from the first
    // reason.
    var reason by remember { mutableStateOf(stopReasons.first()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Завершить тренировку?") },
        text = {
            Column {
                Text("Почему заканчиваем?")
                // Both the row click and the radio button set the same reason, so the whole row is
                // a tap target.
                stopReasons.forEach { value ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { reason = value },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(selected = reason == value, onClick = { reason = value })
                        Text(value)
                    }
                }
            }
        },
        confirmButton = { Button(onClick = { onStop(reason) }) { Text("Завершить") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Продолжить") } }
    )
}

/** Тренировки без связи: сколько загружено и сколько результатов ждёт отправки. */
@Composable
internal fun OfflineTrainingNote(sync: OfflineSyncStatus) {
    // Callers show this card only when the device is offline or results are pending, so it is
    // never left empty.
    AppCard {
        if (sync.offline) {
            Text("📴 Нет связи с сервером", fontWeight = FontWeight.Bold)
            Text(
                "Загруженных тренировок: ${sync.availableTrainings}. Результаты сохранятся на телефоне и отправятся, когда появится интернет.",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // Can show together with the offline lines, or alone once the connection is back but
        // results are still unsent.
        if (sync.pendingEvents > 0) Text("⏳ Ждут отправки: ${sync.pendingEvents}")
    }
}
