package ru.norledex.app.ui

/** Убирает итог законченной тренировки, чтобы снова показать список тем. */
fun MashaViewModel.closeTraining() {
    _state.value = _state.value.copy(training = null)
}
