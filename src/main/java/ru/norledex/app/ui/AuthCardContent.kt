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
 * Two-step sign-in: a null emailCodeSentTo shows the address step, otherwise the code step.
 */
@Composable
internal fun ColumnScope.AuthCardContent(emailCodeSentTo: String?, loading: Boolean, onRequestEmailCode: (String) -> Unit, onVerifyEmailCode: (String, String, String) -> Unit, onChangeEmail: () -> Unit, emailState: MutableState<String>, emailCodeState: MutableState<String>, nameState: MutableState<String>) {
    if (emailCodeSentTo == null) {
        Text("Вход для родителя", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text("Пришлём одноразовый код. Пароль запоминать не нужно.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        val tmp0 = emailState.value
        AppField(tmp0, { emailState.value = it }, "Электронная почта", KeyboardType.Email)
        // Whitespace-only addresses count as blank, so they never enable the button.
        val tmp1 = loading.not() && emailState.value.isBlank().not()
        val tmp2 = Modifier.fillMaxWidth().heightIn(min = 52.dp)
        Button(
            { onRequestEmailCode(emailState.value) }, tmp2, tmp1,
        ) {
            Text("Получить код")
        }
    } else {
        Text("Введите код", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(
            "Код отправлен на $emailCodeSentTo и действует 10 минут.",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        val tmp3 = emailCodeState.value
        // Only digits are kept, at most 6 of them
        AppField(
            tmp3, { emailCodeState.value = it.filter { Character.isDigit(it) }.take(6) },
            "Код из письма", KeyboardType.Number
        )
        val tmp4 = nameState.value
        AppField(tmp4, { nameState.value = it }, "Ваше имя, если входите впервые")
        // The field keeps at most six digits, so length 6 means a complete code; the name may stay
        // empty.
        val tmp5 = loading.not() && emailCodeState.value.length == 6
        val tmp6 = Modifier.fillMaxWidth().heightIn(min = 52.dp)
        // Verifies against emailCodeSentTo, the address the code went to, not the current email
        // field.
        Button(
            { onVerifyEmailCode(emailCodeSentTo, emailCodeState.value, nameState.value) }, tmp6, tmp5,
        ) {
            Text("Войти")
        }
        // Has no enabled flag, so it stays clickable while loading.
        TextButton(
            onChangeEmail, Modifier.fillMaxWidth(),
        ) {
            Text("Изменить почту")
        }
    }
}
