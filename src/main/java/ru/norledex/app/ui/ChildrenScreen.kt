package ru.norledex.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import ru.norledex.app.data.Child
import ru.norledex.app.data.ChildDevice

/**
 * The children list (add a child, the invitation, devices) or, when childrenDetailChildId names a
 * child, that child's details. The three confirmations are dialogs raised by the buttons' states.
 */
@Composable
fun ChildrenScreen(state: AppUiState, viewModel: MashaViewModel) {
    val clipboard = LocalClipboardManager.current
    val connectionCandidate = remember { mutableStateOf<Child?>(null) }
    val resetChild = remember { mutableStateOf<Child?>(null) }
    val revokeCandidate = remember { mutableStateOf<ChildDevice?>(null) }
    val newChildName = rememberSaveable { mutableStateOf("") }
    val detailChild = state.children.firstOrNull { it.id == state.childrenDetailChildId }
    if (detailChild != null) BackHandler { viewModel.closeChildDetails() }
    val content: LazyListScope.() -> Unit = if (detailChild != null) ChildDetailsContent(state, viewModel, detailChild, connectionCandidate, resetChild, clipboard)
    else ({ childrenOverview(state, viewModel, newChildName, revokeCandidate, clipboard) })
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        contentPadding = PaddingValues(top = 16.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
    connectionCandidate.value?.let { child ->
        AlertDialog(
            onDismissRequest = { connectionCandidate.value = null },
            title = { Text("Подключить устройство?") },
            text = { Text("Для ${child.displayName} будет создан новый код подключения. Прежний код перестанет действовать.") },
            confirmButton = { TextButton(onClick = { viewModel.renewInvitation(child); connectionCandidate.value = null }) { Text("Создать код") } },
            dismissButton = { TextButton(onClick = { connectionCandidate.value = null }) { Text("Отмена") } },
        )
    }
    revokeCandidate.value?.let { device ->
        AlertDialog(
            onDismissRequest = { revokeCandidate.value = null },
            title = { Text("Отозвать устройство?") },
            text = { Text("«${device.deviceName}» (${device.childName}) больше не сможет открыть профиль. Чтобы вернуть его, понадобится новый код.") },
            confirmButton = { TextButton(onClick = { viewModel.revokeDevice(device.id); revokeCandidate.value = null }) { Text("Отозвать", color = MaterialTheme.colorScheme.error) } },
            dismissButton = { TextButton(onClick = { revokeCandidate.value = null }) { Text("Отмена") } },
        )
    }
    resetChild.value?.let { child -> ResetLearningDialog(child, viewModel, resetChild) }
}

/**
 * Reset is confirmed by typing the child's name exactly and the parent's password; a wrong
 * password comes back as the server's message.
 */
@Composable
private fun ResetLearningDialog(child: Child, viewModel: MashaViewModel, resetChild: MutableState<Child?>) {
    val name = remember(child.id) { mutableStateOf("") }
    val password = remember(child.id) { mutableStateOf("") }
    val passwordVisible = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { resetChild.value = null },
        title = { Text("Начать обучение заново?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("История тренировок и прогресс ${child.displayName} будут удалены. Для подтверждения введите имя ребёнка и ваш пароль.")
                AppField(name.value, { name.value = it }, "Имя ребёнка: ${child.displayName}")
                OutlinedTextField(
                    value = password.value,
                    onValueChange = { password.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Пароль") },
                    singleLine = true,
                    visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    trailingIcon = { IconButton(onClick = { passwordVisible.value = !passwordVisible.value }) { PasswordVisibilityIcon(passwordVisible) } },
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { viewModel.resetChildLearning(child, password.value); resetChild.value = null },
                enabled = name.value.trim() == child.displayName && password.value.isNotEmpty(),
            ) { Text("Начать заново", color = MaterialTheme.colorScheme.error) }
        },
        dismissButton = { TextButton(onClick = { resetChild.value = null }) { Text("Отмена") } },
    )
}

private fun LazyListScope.childrenOverview(state: AppUiState, viewModel: MashaViewModel, newChildName: MutableState<String>, revokeCandidate: MutableState<ChildDevice?>, clipboard: ClipboardManager) {
    item { ScreenTitle("👶 Дети", "Профили, устройства и настройки обучения.") }
    // A new child's invitation shows here until it is closed.
    state.invitation?.let { invitation ->
        val child = state.children.firstOrNull { it.id == invitation.childId } ?: Child(invitation.childId, invitation.childName, 1, 0, 0)
        item { AppCard { InvitationCard(child, invitation, viewModel, clipboard, { Text("📋 Копировать") }, { Text("🔄 Новый код") }, { Text("Закрыть") }) } }
    }
    item {
        AppCard {
            Text("Новый ребёнок", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            AppField(newChildName.value, { newChildName.value = it }, "Имя ребёнка")
            Button(
                onClick = { viewModel.createChild(newChildName.value.trim()); newChildName.value = "" },
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                enabled = !state.loading && newChildName.value.isNotBlank(),
            ) { Text("➕ Добавить ребёнка") }
        }
    }
    val children = state.children
    items(children.size, key = ItemKeyLambda({ it.id }, children), contentType = ItemContentTypeLambda(NullContentType, children)) { index ->
        val child = children[index]
        AppCard(Modifier.clickable { viewModel.selectChild(child); viewModel.openSelectedChildDetails() }) {
            Text(child.displayName, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text("Уровень ${child.level} · ${child.stars} ⭐ · устройств: ${child.connectedDevices}", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
    val devices = state.devices.filter { !it.revoked }
    if (devices.isNotEmpty()) item { Text("📱 Устройства", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold) }
    items(devices.size, key = ItemKeyLookup({ "device-${it.id}" }, devices), contentType = ItemContentTypeLambda(NullContentType, devices)) { index ->
        AppCard { DeviceCardContent(devices[index], revokeCandidate) }
    }
}

/** The details of one child. */
fun childDetailsContent(state: AppUiState, viewModel: MashaViewModel, child: Child, connectionCandidate: MutableState<Child?>, resetChild: MutableState<Child?>, clipboardManager: ClipboardManager, scope: LazyListScope) {
    scope.item { TextButton(onClick = { viewModel.closeChildDetails() }) { Text("← Все дети") } }
    scope.item { ScreenTitle(child.displayName, "Уровень ${child.level} · ${child.stars} ⭐ · устройств: ${child.connectedDevices}") }
    val invitation = state.invitation
    if (invitation != null && invitation.childId == child.id) {
        scope.item { AppCard { InvitationCard(child, invitation, viewModel, clipboardManager, { Text("📋 Копировать") }, { Text("🔄 Новый код") }, { Text("Закрыть") }) } }
    }
    scope.item { OpenChildSettingsButton(viewModel, child) { Text("⚙️ Настройки обучения") } }
    scope.item { ConnectionCandidateButton(child, connectionCandidate) { Text("📱 Подключить устройство") } }
    scope.item { ResetChildButton(child, resetChild) { Text("Начать обучение заново") } }
}

/** Draws the invitation's QR modules (true = dark) on white with a quiet zone. */
@Composable
fun InvitationQrCode(matrix: List<List<Boolean>>) {
    if (matrix.isEmpty()) return
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(220.dp).background(Color.White).padding(12.dp)) {
            val cell = size.minDimension / matrix.size
            matrix.forEachIndexed { row, cells ->
                cells.forEachIndexed { column, dark ->
                    if (dark) drawRect(Color.Black, Offset(column * cell, row * cell), Size(cell, cell))
                }
            }
        }
    }
}
