/*
 * Renders one task's outcome: its question, an optional topic, the answer verdict, and the correct
 * answer after a miss. When help was used, it also shows a help summary and a timeline of the help
 * steps that were opened.
 */
package ru.norledex.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import ru.norledex.app.data.TrainingTaskResult

@Composable
internal fun TrainingTaskResultContent(task: TrainingTaskResult) {
    Text(task.question, fontWeight = FontWeight.Bold)
    if (task.topicTitle.isNotBlank()) {
        Text(task.topicTitle, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    Text(
        when {
            task.correct -> "✅ ${task.answer ?: "—"}"
            task.timedOut -> "⏰ Время вышло"
            else -> "❌ Ответ ребёнка: ${task.answer ?: "—"}"
        }
    )
    if (!task.correct && task.correctAnswer != null) {
        Text(
            "Правильный ответ: ${task.correctAnswer}",
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold
        )
    }
    if (task.helpLevel > 0) {
        Text(
            "💡 Помощь: уровень ${task.helpLevel} · открытий ${task.helpRequests}",
            fontWeight = FontWeight.Bold
        )
        Text(
            if (task.solvedAfterHelp) "После подсказки решено правильно"
            else "После подсказки правильного ответа не было",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // Closed events are dropped. "opened" reads as help opened, and every other remaining
        // event type is shown as opening step event.level.
        task.helpEvents.filter { it.eventType != "closed" }.forEach { event ->
            val action = if (event.eventType == "opened") "Открыта помощь" else "Открыт шаг ${event.level}"
            Text(
                "$action · ${friendlyDate(event.createdAt)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
