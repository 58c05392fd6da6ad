package ru.norledex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The About section as a lazy-list item object, usable wherever a LazyItemScope content lambda is
 * expected.
 */
@Composable
internal fun LazyItemScope.AboutItem(
    state: AppUiState,
    viewModel: MashaViewModel
) {
        Text("ℹ О приложении", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        AppCard {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Column {
                    Text("Маша решает", fontWeight = FontWeight.Bold)
                    Text("Версия 0.6.16", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Show a chip when an update is available,
                // otherwise a checkmark with text when the app is up to date.
                if (state.updateAvailable) {
                    AssistChip(
                        onClick = { },
                        label = { UpdateChipContent(state) }
                    )
                } else if (state.updateStatus == "current") {
                    // Only the "current" status gets a mark; any other status without an update
                    // leaves this side of the row empty.
                    Text("✅ Актуальная", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
                }
            }
            // Release details and the install button, only while an update is available.
            state.latestRelease?.takeIf { state.updateAvailable }?.let { release ->
                if (release.title.isNotBlank()) Text(release.title, fontWeight = FontWeight.Bold)
                // At most five highlights are listed; the rest are dropped.
                release.highlights.take(5).forEach { item -> Text("• $item") }
                // Fall back to the release notes when there are no highlights.
                if (release.highlights.isEmpty() && release.notes.isNotBlank()) {
                    Text(release.notes, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Show the download size next to the install action.
                Text("Размер: ${formatFileSize(release.sizeBytes)}. Файл будет проверен перед установкой.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                // Keying remember on viewModel keeps one click lambda across recompositions and
                // builds a new one only when the view model changes.
                val downloadAction = remember(viewModel) { downloadUpdateAction(viewModel) }
                // Disabled while the status is "downloading", so a second download cannot be
                // started over the running one.
                Button(onClick = downloadAction, modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp), enabled = state.updateStatus != "downloading") {
                    DownloadButtonContent(state, release)
                }
                // Tell the user to tap again once install permission is granted.
                if (state.updateStatus == "permission_requested") {
                    Text(
                        "После разрешения установки вернитесь сюда и нажмите «Обновить» ещё раз.",
                        color = MaterialTheme.colorScheme.primary
                    )
                }
            }
            val checkAction = remember(viewModel) { checkForUpdatesAction(viewModel) }
            // Checking is also blocked during a download, while the update history button below
            // stays enabled in every status.
            OutlinedButton(onClick = checkAction, modifier = Modifier.fillMaxWidth(), enabled = state.updateStatus != "downloading") {
                CheckForUpdatesButtonContent()
            }
            val updateHistoryAction = remember(viewModel) { openUpdateHistoryAction(viewModel) }
            OutlinedButton(onClick = updateHistoryAction, modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp)) {
                UpdateHistoryButtonContent(state)
            }
        }
    }


