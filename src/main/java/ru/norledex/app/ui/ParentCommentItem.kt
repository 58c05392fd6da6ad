/*
 * Shows the parent's comment on a submission as one labelled text line in a lazy list.
 */
package ru.norledex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.norledex.app.data.HomeworkSubmission

internal class ParentCommentItem(
    private val homework: HomeworkSubmission,
) {
    @Composable
    fun LazyItemScope.Content() {
            Text("Комментарий родителя: ${homework.parentComment}")
    }
}
