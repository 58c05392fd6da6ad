/*
 * Renders one child device's card body: name, child and platform, a last-activity line when known,
 * and a full-width revoke button that hands the device to caller-owned state.
 */
package ru.norledex.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import ru.norledex.app.data.ChildDevice

@Composable
fun ColumnScope.DeviceCardContent(
    device: ChildDevice,
    revokeCandidate: MutableState<ChildDevice?>,
) {
    Text(device.deviceName, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    Text("${device.childName} · ${device.platform}", color = MaterialTheme.colorScheme.onSurfaceVariant)
    // A blank lastSeenAt skips the line rather than formatting an empty timestamp.
    if (device.lastSeenAt.isNotBlank()) {
        Text("Последняя активность: ${friendlyDate(device.lastSeenAt)}", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    // The caller owns revokeCandidate, so it, not this card, decides what happens once a device is
    // chosen.
    OutlinedButton(onClick = SetRevokeCandidateAction(device, revokeCandidate), modifier = Modifier.fillMaxWidth()) {
        Text("Отозвать устройство")
    }
}
