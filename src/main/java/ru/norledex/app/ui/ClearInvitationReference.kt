package ru.norledex.app.ui

// Click handler that clears the current invitation of the given view model.
internal class ClearInvitationReference(
    private val receiver: Any,
) : () -> Unit {
  /**
   * Throws ClassCastException if receiver is anything other than a MashaViewModel.
   */
  override fun invoke() {
    (receiver as MashaViewModel).clearInvitation()
  }
}
