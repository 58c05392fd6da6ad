package ru.norledex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Sign-in: the role switch shows either the parent's e-mail code card or the child's device
 * connection card. All field values live here, so switching roles keeps what was typed.
 */
@Composable
fun AuthScreen(loading: Boolean, emailCodeSentTo: String?, onRequestEmailCode: (String) -> Unit, onVerifyEmailCode: (String, String, String) -> Unit, onChangeEmail: () -> Unit, onConnectChild: (String, String) -> Unit) {
    val role = rememberSaveable { mutableStateOf("parent") }
    val email = rememberSaveable { mutableStateOf("") }
    val emailCode = rememberSaveable { mutableStateOf("") }
    val name = rememberSaveable { mutableStateOf("") }
    val code = rememberSaveable { mutableStateOf("") }
    val deviceName = rememberSaveable { mutableStateOf("") }
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        contentPadding = PaddingValues(top = 32.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item { ScreenTitle("Маша решает", "Короткие тренировки счёта: родитель настраивает, ребёнок решает.") }
        roleSegmentsItem(role)
        if (role.value == "child") {
            item { AppCard { ConnectDeviceCardContent(loading, onConnectChild, code, deviceName) } }
        } else {
            item { AuthScreenItem(emailCodeSentTo, loading, onRequestEmailCode, onVerifyEmailCode, onChangeEmail, email, emailCode, name) }
        }
    }
}

@Composable
fun ParentRoleLabel() {
    Text("Родитель")
}

@Composable
fun ChildRoleLabel() {
    Text("Ребёнок")
}
