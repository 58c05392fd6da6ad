package ru.norledex.app.ui

/** Ссылка на MashaViewModel.openErrorRepeat. */
fun errorRepeatAction(viewModel: MashaViewModel): () -> Unit = {
    viewModel.openErrorRepeat()
}
