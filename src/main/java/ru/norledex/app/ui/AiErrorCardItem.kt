/*
 * Renders a lazy-list card reporting that the automatic check of one homework submission failed,
 * with two ways forward. The retry button passes the submission id back to the view model for
 * another analysis. The second button only sets a visibility flag that the caller owns, so the
 * manual review form appears wherever that flag is read.
 */
package ru.norledex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.norledex.app.data.HomeworkSubmission

internal class AiErrorCardItem(
    private val homework: HomeworkSubmission,
    private val viewModel: MashaViewModel,
    private val manualReviewVisible: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
            ElevatedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Не удалось завершить проверку", fontWeight = FontWeight.Bold)
                    // A blank message, including one of only whitespace, falls back to generic
                    // advice, so the card never shows an empty line.
                    Text(homework.aiErrorMessage.ifBlank { "Попробуйте ещё раз или проверьте работу самостоятельно." })
                    Button(onClick = { viewModel.analyzeHomework(homework.id) }, modifier = Modifier.fillMaxWidth()) { Text("Проверить ещё раз") }
                    OutlinedButton(onClick = { manualReviewVisible.value = true }, modifier = Modifier.fillMaxWidth()) { Text("Внести решение учителя вручную") }
                }
            }
    }
}
