/*
 * Draws a two-row header from the AppUiState and the chosen child passed in. The first row holds
 * the title, a bell with the unread count, and the star line. The second row shows at most one
 * sync line. It reads state only and triggers no actions.
 */
package ru.norledex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.norledex.app.data.Child

/**
 * Display-only top bar: the app name, the child the screens show with its stars, unread
 * notifications and the offline state.
 */
@Composable
fun MashaAppHeader(parent: Boolean, selectedChild: Child?, state: AppUiState) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the title take all the leftover width, which pushes the bell and
            // stars to the right edge.
            Text("MASHA RESHAET", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
            // Before the dashboard has loaded it is null, which counts as zero, so no bell is
            // shown.
            val unread = state.dashboard?.unreadNotifications ?: 0
            if (unread > 0) Text("🔔 $unread", fontWeight = FontWeight.Bold)
            // A parent sees whose data is shown; a child only its own stars.
            if (selectedChild != null) Text(if (parent) "${selectedChild.displayName} · ${selectedChild.stars} ⭐" else "${selectedChild.stars} ⭐", fontWeight = FontWeight.Bold)
        }
        // Offline is checked first, so with 3 pending events and no connection only the offline
        // warning shows, not the count.
        if (state.offlineSync.offline) {
            Text("Нет связи с сервером. Изменения сохранятся и отправятся позже.", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        } else if (state.offlineSync.pendingEvents > 0) {
            Text("Ждут отправки: ${state.offlineSync.pendingEvents}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}
