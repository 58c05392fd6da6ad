/*
 * Wraps a MashaViewModel as a zero-argument callable; invoking it casts the stored receiver back
 * and calls closeTrainingDetails.
 */
package ru.norledex.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class CloseTrainingDetailsFunction(
    receiver: MashaViewModel,
) : FunctionReferenceImpl(0, receiver, MashaViewModel::class.java, "closeTrainingDetails", "closeTrainingDetails()V", 0), Function0<Any?> {
    override fun invoke() {
        (receiver as MashaViewModel).closeTrainingDetails()
    }
}
