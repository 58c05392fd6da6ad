/*
 * Renders a read-only card for a live training: a paused or running heading, the child's name, the
 * topic when it is not blank, an answered-of-total count and a progress bar, and a note that only
 * the child can pause or finish.
 */
package ru.norledex.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import ru.norledex.app.data.Child
import ru.norledex.app.data.Training

internal fun LiveTrainingCardContent(training: Training, child: Child): @Composable ColumnScope.() -> Unit = {
        Text(if (training.status == "paused") "Тренировка на паузе" else "Тренировка идёт сейчас", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Text(child.displayName, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
        if (training.topicTitle.isNotBlank()) Text(training.topicTitle)
        Text("Выполнено ${training.answeredCount} из ${training.taskCount}", color = MaterialTheme.colorScheme.onSurfaceVariant)
        LinearProgressIndicator(progress = { if (training.taskCount == 0) 0f else training.answeredCount.toFloat() / training.taskCount }, modifier = Modifier.fillMaxWidth())
        Text("Родитель видит ход занятия. Пауза и завершение доступны только ребёнку.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
