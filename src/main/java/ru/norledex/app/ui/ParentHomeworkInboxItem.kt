package ru.norledex.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Top item of the parent's homework inbox: a hint card without a selected child,
// the homework composer while creating, otherwise the button that starts creating.
@Composable
internal fun ParentHomeworkInboxItem(state: AppUiState, viewModel: MashaViewModel, creating: MutableState<Boolean>) {
  // The hint card wins whenever no child is selected, even if creating is still true, so the
  // composer never opens without a child.
  if (state.selectedChild == null) {
    ElevatedCard(
      modifier = Modifier.fillMaxWidth(),
      content = { ParentHomeworkInboxCardContent(viewModel) },
    )
  } else {
    if (creating.value) {
      // Cancelling clears creating, which brings the create button back.
      HomeworkComposerCard(state, "Проверить с ИИ", viewModel::sendHomeworkForChild, { creating.value = false })
    } else {
      Button(
        onClick = { creating.value = true },
        modifier = Modifier
          .fillMaxWidth()
          .heightIn(min = 56.dp),
        content = { ParentHomeworkInboxCreateButtonContent() },
      )
    }
  }
}
