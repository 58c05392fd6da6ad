package ru.norledex.app.ui

import ru.norledex.app.data.HomeworkSubmission
import kotlin.jvm.functions.Function0

// Click action of a homework card: opens the given homework.
internal class OpenHomeworkAction(
  private val viewModel: MashaViewModel,
  private val homework: HomeworkSubmission,
) : Function0<Unit> {
  override fun invoke() {
    // Only the submission's id reaches the view model, not the object.
    viewModel.openHomework(homework.id)
  }
}
