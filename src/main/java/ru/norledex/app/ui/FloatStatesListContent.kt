package ru.norledex.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Содержимое списка: передаёт состояние экрана, модель и захваченные состояния в функцию построения списка.
class FloatStatesListContent(
    private val state: AppUiState,
    private val viewModel: MashaViewModel,
    private val firstFloatState: MutableFloatState,
    private val secondFloatState: MutableFloatState,
    private val firstState: MutableState<*>,
    private val thirdFloatState: MutableFloatState,
    private val secondState: MutableState<*>,
    private val fourthFloatState: MutableFloatState,
    private val fifthFloatState: MutableFloatState,
    private val sixthFloatState: MutableFloatState,
    private val seventhFloatState: MutableFloatState,
    private val thirdState: MutableState<*>,
    private val fourthState: MutableState<*>,
    private val fifthState: MutableState<*>,
    private val sixthState: MutableState<*>,
    private val seventhState: MutableState<*>,
    private val eighthState: MutableState<*>,
    private val ninthState: MutableState<*>,
    private val tenthState: MutableState<*>,
    private val intState: MutableIntState,
    private val eleventhState: MutableState<*>,
    private val twelfthState: MutableState<*>
) : (LazyListScope) -> Unit {
    /**
     * Every state is held by reference, so writes made while building the list reach the caller's
     * state objects.
     */
    override fun invoke(scope: LazyListScope) {
        // Order is positional. The seven MutableFloatState and twelve MutableState<*> arguments
        // share types, so swapping two compiles but silently binds the wrong state. The scope goes
        // last.
        floatStatesListContent(
            state, viewModel, firstFloatState, secondFloatState, firstState, thirdFloatState, secondState,
            fourthFloatState, fifthFloatState, sixthFloatState, seventhFloatState, thirdState, fourthState,
            fifthState, sixthState, seventhState, eighthState, ninthState, tenthState, intState,
            eleventhState, twelfthState, scope
        )
    }
}
