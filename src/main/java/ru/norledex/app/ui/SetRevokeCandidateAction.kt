/*
 * Function object that, when called, stores its child device into the shared MutableState as the
 * revoke candidate.
 */
package ru.norledex.app.ui

import androidx.compose.runtime.MutableState
import ru.norledex.app.data.ChildDevice

internal class SetRevokeCandidateAction(
    private val device: ChildDevice,
    private val revokeCandidate: MutableState<ChildDevice?>
) : () -> Unit {
    override fun invoke() {
        // Replaces any earlier candidate, so only the last device invoked stays selected.
        revokeCandidate.value = device
    }


}
