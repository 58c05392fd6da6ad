/*
 * Binds a MashaViewModel as a zero-argument callable, and invoking it runs that view model's
 * clearDownloadedTrainings.
 */
package ru.norledex.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ClearDownloadedTrainings(receiver: MashaViewModel) : FunctionReferenceImpl(0, receiver, MashaViewModel::class.java, "clearDownloadedTrainings", "clearDownloadedTrainings()V", 0), () -> Any? {
    override fun invoke() {
        (this.receiver as MashaViewModel).clearDownloadedTrainings()
    }
}
