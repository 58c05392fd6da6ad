package ru.norledex.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import ru.norledex.app.data.Child

// Содержимое списка для ребёнка: передаёт состояние, модель, ребёнка и буфер обмена в функцию построения списка.
class ChildListContent(
    private val state: AppUiState,
    private val viewModel: MashaViewModel,
    private val child: Child,
    private val firstState: MutableState<*>,
    private val secondState: MutableState<*>,
    private val clipboardManager: ClipboardManager
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // firstState and secondState share a type, so their order must match the callee's
        // parameters or they are silently swapped. The scope goes last.
        childListContent(state, viewModel, child, firstState, secondState, clipboardManager, scope)
    }
}
