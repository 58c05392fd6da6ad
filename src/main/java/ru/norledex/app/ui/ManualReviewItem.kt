/*
 * Wraps the manual review form for one submission as a lazy-list item, passing the shared loading
 * flag through and sending the five form values, with the submission id, to the view model.
 */
package ru.norledex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.norledex.app.data.HomeworkSubmission

internal class ManualReviewItem(
    private val uiState: AppUiState,
    private val manualReviewVisible: MutableState<Boolean>,
    private val viewModel: MashaViewModel,
    private val homework: HomeworkSubmission,
) {
    @Composable
    fun LazyItemScope.Content() {
            ManualHomeworkReviewCard(
                loading = uiState.loading,
                onClose = { manualReviewVisible.value = false },
                onSubmit = { verdict, grade, justification, mistakes, recommendations ->
                    viewModel.submitManualHomeworkReview(homework.id, verdict, grade, justification, mistakes, recommendations)
                },
            )
    }
}
