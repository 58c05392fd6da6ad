package ru.norledex.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import ru.norledex.app.data.Child

// Содержимое списка для ребёнка: передаёт состояние, модель, ребёнка и буфер обмена в функцию построения списка.
class ChildDetailsContent(
    private val state: AppUiState,
    private val viewModel: MashaViewModel,
    private val child: Child,
    private val connectionCandidate: MutableState<Child?>,
    private val resetChild: MutableState<Child?>,
    private val clipboardManager: ClipboardManager
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // connectionCandidate and resetChild share a type, so their order must match the callee's
        // parameters or they are silently swapped. The scope goes last.
        childDetailsContent(state, viewModel, child, connectionCandidate, resetChild, clipboardManager, scope)
    }
}
