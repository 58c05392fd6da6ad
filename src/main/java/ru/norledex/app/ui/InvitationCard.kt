/*
 * Renders the body of an invitation card inside a column: a title with the child's name, a QR
 * image built from the invitation's matrix, the connection code in large type and instructions,
 * followed by copy, renew and clear actions. Copying goes through the given clipboard, renewing
 * and clearing go through the view model, and every button label comes from the caller as a
 * composable slot.
 */
package ru.norledex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.norledex.app.data.Child
import ru.norledex.app.data.Invitation

// Card content showing the invitation QR code and code for connecting another device.
@Composable
internal fun ColumnScope.InvitationCard(
    detailChild: Child,
    invitation: Invitation,
    viewModel: MashaViewModel,
    clipboard: ClipboardManager,
    copyContent: @Composable RowScope.() -> Unit,
    renewContent: @Composable RowScope.() -> Unit,
    clearContent: @Composable RowScope.() -> Unit,
) {
    Text(text = "Подключение устройства для ${detailChild.displayName}", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
    Text(text = "На новом телефоне откроется существующий профиль со всеми звёздами, результатами и настройками.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    InvitationQrCode(invitation.qrMatrix)
    Text(text = "Код подключения", color = MaterialTheme.colorScheme.onSurfaceVariant)
    Text(text = invitation.code, fontSize = 30.sp, fontWeight = FontWeight.Black)
    // The ten-minute lifetime is fixed text here and is not read from the invitation.
    Text(text = "Действует 10 минут", color = MaterialTheme.colorScheme.onSurfaceVariant)
    Text(text = "На другом телефоне откройте «Маша решает» → «Ребёнок» и введите этот код.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
        // Equal weights split the row width evenly between the copy and renew buttons.
        OutlinedButton(onClick = { copyCode(clipboard, invitation) }, modifier = Modifier.weight(1.0f), content = copyContent)
        // Renewal is requested for the same child whose name appears in the title.
        OutlinedButton(onClick = { viewModel.renewInvitation(detailChild) }, modifier = Modifier.weight(1.0f), content = renewContent)
    }
    // remember keyed on viewModel keeps one ClearInvitationReference instance across
    // recompositions and creates a new one only when a different view model is passed.
    TextButton(onClick = remember(viewModel) { ClearInvitationReference(viewModel) }, modifier = Modifier.fillMaxWidth(), content = clearContent)
}

/**
 * Puts only the code text on the clipboard, wrapped as an AnnotatedString without styling.
 */
private fun copyCode(clipboard: ClipboardManager, invitation: Invitation) {
    clipboard.setText(AnnotatedString(invitation.code))
}
