/*
 * Shows a two-step sign-in card: with no recorded address it asks for an email and requests a
 * one-time code, and once emailCodeSentTo is set it asks for that code plus an optional name and
 * submits them. The caller owns all three text states and the step switch, so this code only reads
 * and writes those states and reports actions through the callbacks. It keeps no state of its own,
 * and loading disables both main buttons.
 */
package ru.norledex.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * emailCodeSentTo picks the step: null shows the email form, and any non-null string, even an
 * empty one, shows the code form.
 */
@Composable
internal fun ColumnScope.AuthCardContent(emailCodeSentTo: String?, loading: Boolean, onRequestEmailCode: (String) -> Unit, onVerifyEmailCode: (String, String, String) -> Unit, onChangeEmail: () -> Unit, emailState: MutableState<String>, emailCodeState: MutableState<String>, nameState: MutableState<String>) {
    if (emailCodeSentTo == null) {
        Text("Вход для родителя", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text("Пришлём одноразовый код. Пароль запоминать не нужно.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        AppField(emailState.value, { emailState.value = it }, "Электронная почта", KeyboardType.Email)
        // Enabled only while not loading and while the email has at least one non-whitespace
        // character; the email is passed on as typed, without trimming.
        Button(
            { onRequestEmailCode(emailState.value) }, Modifier.fillMaxWidth().heightIn(min = 52.dp), loading.not() && emailState.value.isBlank().not(),
        ) {
            Text("Получить код")
        }
    } else {
        Text("Введите код", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(
            "Код отправлен на $emailCodeSentTo и действует 10 минут.",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // Only digits are kept, at most 6 of them
        AppField(
            emailCodeState.value, { emailCodeState.value = it.filter { Character.isDigit(it) }.take(6) },
            "Код из письма", KeyboardType.Number
        )
        // Unlike the code field, the name is stored as typed, with no filtering or length limit.
        AppField(nameState.value, { nameState.value = it }, "Ваше имя, если входите впервые")
        // The field keeps at most six digits, so length 6 means a complete code; the name may stay
        // empty. Verifies against emailCodeSentTo, the address the code went to, not the current email
        // field.
        Button(
            { onVerifyEmailCode(emailCodeSentTo, emailCodeState.value, nameState.value) }, Modifier.fillMaxWidth().heightIn(min = 52.dp), loading.not() && emailCodeState.value.length == 6,
        ) {
            Text("Войти")
        }
        // This button only calls onChangeEmail and stays enabled while loading; the email step
        // comes back only if the caller resets emailCodeSentTo to null.
        TextButton(
            onChangeEmail, Modifier.fillMaxWidth(),
        ) {
            Text("Изменить почту")
        }
    }
}
