package ru.norledex.app.ui

/** Leaves a child's details for the children list. */
fun MashaViewModel.closeChildDetails() {
    _state.value = _state.value.copy(childrenDetailChildId = null)
}
