/*
 * Wraps the sign-in card content in an AppCard so it can be one item of a lazy list, and passes
 * every argument through unchanged.
 */
package ru.norledex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun LazyItemScope.AuthScreenItem(emailCodeSentTo: String?, loading: Boolean, onRequestEmailCode: (String) -> Unit, onVerifyEmailCode: (String, String, String) -> Unit, onChangeEmail: () -> Unit, emailState: MutableState<String>, emailCodeState: MutableState<String>, nameState: MutableState<String>) {
    AppCard {
        // The arguments follow AuthCardContent's parameter order one to one.
        AuthCardContent(emailCodeSentTo, loading, onRequestEmailCode, onVerifyEmailCode, onChangeEmail, emailState, emailCodeState, nameState)
    }
}
