package ru.norledex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.norledex.app.data.AppRelease

@Composable
fun ProfileScreen(state: AppUiState, viewModel: MashaViewModel) {
    val confirmRevokeOtherSessions = remember { mutableStateOf(false) }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        contentPadding = PaddingValues(top = 16.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { ScreenTitle("👤 Профиль", "Аккаунт, уведомления и обновления") }
        item { AppCard(content = ProfileCardContent(state, viewModel)) }
        if (state.notifications.isNotEmpty()) {
            item { Text("📬 Сообщения", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge) }
            items(state.notifications, key = { "notification-${it.id}" }) { notification ->
                AppCard {
                    Text(notification.title, fontWeight = if (notification.read) FontWeight.Normal else FontWeight.Bold)
                    if (notification.body.isNotBlank()) Text(notification.body)
                    Text(formatNotificationTimestamp(notification.createdAt), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    if (!notification.read) {
                        TextButton(onClick = { viewModel.markNotificationRead(notification.id) }) { Text("Прочитано") }
                    }
                }
            }
        }
        item { PushSettingsItem(state, viewModel) }
        // The view model loads sign-in methods and sessions for a parent account only.
        if (state.user?.role == "parent") item { SecurityItem(state, viewModel, confirmRevokeOtherSessions) }
        // Downloaded trainings and unsent answers live on a child's phone; a parent sees the block while edits made
        // offline wait to be sent.
        if (state.user?.role == "child" || state.offlineSync.pendingEvents > 0) {
            item {
                Text("📦 Офлайн-данные", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                AppCard {
                    val sync = state.offlineSync
                    if (sync.offline) Text("Нет связи: ответы сохраняются на телефоне", color = MaterialTheme.colorScheme.error)
                    Text("Ждут отправки: ${sync.pendingEvents}")
                    Text("Загружено тренировок: ${sync.availableTrainings}")
                    Text("Синхронизация: ${if (sync.lastSyncedAt.isBlank()) "ещё не было" else friendlyDate(sync.lastSyncedAt)}")
                    Text("Занято: ${formatFileSize(sync.dataSizeBytes)}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Button(onClick = remember(viewModel) { SynchronizeNow(viewModel)::invoke }, modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp)) { Text("🔄 Синхронизировать сейчас") }
                    OutlinedButton(onClick = remember(viewModel) { ClearDownloadedTrainings(viewModel)::invoke }, modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp)) { Text("🗑 Удалить загруженные тренировки") }
                }
            }
        }
        item { AboutItem(state, viewModel) }
    }

    if (confirmRevokeOtherSessions.value) {
        AlertDialog(
            onDismissRequest = { confirmRevokeOtherSessions.value = false },
            title = { Text("Выйти на других устройствах?") },
            text = { Text("Все сеансы, кроме этого телефона, будут завершены.") },
            confirmButton = {
                Button(onClick = { viewModel.revokeOtherAccountSessions(); confirmRevokeOtherSessions.value = false }) { Text("Выйти") }
            },
            dismissButton = { TextButton(onClick = { confirmRevokeOtherSessions.value = false }) { Text("Отмена") } },
        )
    }
}

internal val ProfileVerifyEmailButtonContent: @Composable RowScope.() -> Unit = { Text("📧 Подтвердить почту") }

internal val ProfileLogoutButtonContent: @Composable RowScope.() -> Unit = { Text("Выйти из аккаунта") }

// One push category; it is on when the server's categories hold it.
@Composable
internal fun ColumnScope.PushCategorySwitch(category: String, label: String, state: AppUiState, model: MashaViewModel) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = category in state.pushPreferences.categories, onCheckedChange = { model.setPushCategory(category, it) })
    }
}

@Composable
internal fun UpdateChipContent(state: AppUiState) {
    Text("🆕 ${state.latestRelease?.version.orEmpty()}")
}

@Composable
internal fun RowScope.DownloadButtonContent(state: AppUiState, release: AppRelease) {
    Text(if (state.updateStatus == "downloading") "⏳ Загружаем…" else "⬇️ Обновить до ${release.version}")
}

@Composable
internal fun RowScope.CheckForUpdatesButtonContent() {
    Text("🔄 Проверить обновления")
}

@Composable
internal fun RowScope.UpdateHistoryButtonContent(state: AppUiState) {
    Text(if (state.releaseNewBadge) "📜 История обновлений • новое" else "📜 История обновлений")
}

internal fun downloadUpdateAction(viewModel: MashaViewModel): () -> Unit = { viewModel.downloadUpdate() }

internal fun checkForUpdatesAction(viewModel: MashaViewModel): () -> Unit = { viewModel.checkForUpdates() }

internal fun openUpdateHistoryAction(viewModel: MashaViewModel): () -> Unit = { viewModel.openUpdateHistory() }
