package ru.norledex.app.ui

// Click handler that clears the current invitation of the given view model.
internal class ClearInvitationReference(
    private val receiver: MashaViewModel,
) : () -> Unit {
  override fun invoke() {
    receiver.clearInvitation()
  }
}
