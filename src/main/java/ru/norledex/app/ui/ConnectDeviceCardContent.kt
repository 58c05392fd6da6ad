package ru.norledex.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.ConnectDeviceCardContent(loading: Boolean, onConnectChild: (String, String) -> Unit, codeState: MutableState<String>, deviceNameState: MutableState<String>) {
    Text("Подключить устройство", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
    Text("Введите код, который показан в приложении родителя.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    // Only digits are kept, at most 6 of them
    AppField(
        codeState.value, { codeState.value = it.filter { Character.isDigit(it) }.take(6) },
        "Код подключения", KeyboardType.Number
    )
    AppField(deviceNameState.value, { deviceNameState.value = it }, "Название устройства")
    // Needs a complete six-digit code and a non-blank device name; unlike the sign-in name, the
    // device name is mandatory. heightIn sets only a minimum, so the button grows if its text needs
    // more than 52 dp.
    Button(
        { onConnectChild(codeState.value, deviceNameState.value) }, Modifier.fillMaxWidth().heightIn(min = 52.dp),
        loading.not() && codeState.value.length == 6 && deviceNameState.value.isBlank().not(),
    ) {
        Text("Подключить")
    }
}
