/*
 * Renders the wrong attempt at one index of a results list as a card of text lines.
 */
package ru.norledex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import ru.norledex.app.data.ErrorAttempt

/**
 * Card for one wrong attempt: question, topic, given and correct answer, and
 * the answer time when it is known.
 */
@Composable
internal fun LazyItemScope.ResultsAttemptItem(items: List<ErrorAttempt>, index: Int) {
    val attempt = items[index]
    AppCard {
        Text(attempt.question, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Text(attempt.topic, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Timed-out attempts show only the correct answer; otherwise a missing answer prints a
        // dash, so null and 5 give "— → 5".
        Text(if (attempt.timedOut) "⏰ Время вышло · ответ: ${attempt.correctAnswer}" else "${attempt.answer ?: "—"} → ${attempt.correctAnswer}")
        // The date line is skipped when no answer time was stored.
        if (attempt.answeredAt.isNotBlank()) {
            Text(friendlyDate(attempt.answeredAt), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
