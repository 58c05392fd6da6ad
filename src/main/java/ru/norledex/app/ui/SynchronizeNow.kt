/*
 * Binds a MashaViewModel as a zero-argument callable, and invoking it runs that view model's
 * synchronizeNow.
 */
package ru.norledex.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SynchronizeNow(receiver: MashaViewModel) : FunctionReferenceImpl(0, receiver, MashaViewModel::class.java, "synchronizeNow", "synchronizeNow()V", 0), () -> Any? {
    override fun invoke() {
        (this.receiver as MashaViewModel).synchronizeNow()
    }
}
