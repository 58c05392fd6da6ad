package ru.norledex.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

// Содержимое списка: передаёт захваченные состояния и колбэки в функцию построения списка.
class CallbackListContent(
    private val visible: MutableState<*>,
    private val title: String,
    private val expanded: Boolean,
    private val onSelect: Function1<*, *>,
    private val content: Function3<*, *, *, *>,
    private val onDismiss: Function0<*>,
    private val nameState: MutableState<*>,
    private val dateState: MutableState<*>,
    private val timeState: MutableState<*>,
    private val onConfirm: Function2<*, *, *>,
    private val pickerState: MutableState<*>,
    private val errorState: MutableState<*>
) : (LazyListScope) -> Unit {
    /**
     * Arguments go in constructor order with the scope last. The five MutableState<*> values share
     * one type, so swapping two still compiles but binds the wrong state.
     */
    override fun invoke(scope: LazyListScope) {
        callbackListContent(
            visible, title, expanded, onSelect, content, onDismiss, nameState, dateState, timeState,
            onConfirm, pickerState, errorState, scope
        )
    }
}
