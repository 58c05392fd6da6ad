/*
 * Renders the app's release history as a scrolling list, plus a dialog that announces a newly
 * installed release. UpdateHistoryScreen reads the release list and a has-more flag from the UI
 * state it is given, and keeps no state of its own. It calls the view model to return to the
 * Profile screen or to load more releases, so new entries appear only when the state passed in
 * changes. Each release becomes a card: a header built by releaseHeader from the version and a
 * Russian-formatted date, then title, notes, highlights and up to four change groups.
 * WhatsNewDialog shows a shorter summary of one release.
 */
package ru.norledex.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import ru.norledex.app.data.AppRelease

@Composable
fun UpdateHistoryScreen(
    state: AppUiState,
    viewModel: MashaViewModel
) {
    // The system back gesture and the on-screen back button both go to Profile, so the two exits
    // behave the same.
    BackHandler { viewModel.navigate(AppScreen.Profile) }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        contentPadding = PaddingValues(top = 16.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            TextButton(onClick = { viewModel.navigate(AppScreen.Profile) }) {
                Text("← Назад")
            }
            Text(
                "📜 История обновлений",
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold
            )
            Text(
                "Все опубликованные изменения приложения.",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        // Each release is keyed by its version, so versions must be unique within the list because
        // LazyColumn rejects duplicate keys.
        items(state.releaseHistory, key = { it.version }) { release ->
            ReleaseCard(release)
        }

        // The load-more button appears only while the state reports further releases. Tapping it
        // asks the view model for more, and the list grows when the new state arrives.
        if (state.releaseHistoryHasMore) {
            item {
                OutlinedButton(
                    onClick = viewModel::loadMoreReleases,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp)
                ) {
                    Text("⬇️ Показать ещё")
                }
            }
        }
    }
}

@Composable
private fun ReleaseCard(release: AppRelease) {
    ElevatedCard(Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = releaseHeader(release),
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold
            )
            // A blank title falls back to a generic heading, so every card has a title line.
            Text(
                text = release.title.ifBlank { "Обновление приложения" },
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold
            )
            if (release.notes.isNotBlank()) {
                Text(release.notes, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            release.highlights.forEach { highlight ->
                Text("• $highlight")
            }
            // ChangeGroup returns early for an empty list, so a release without entries in a
            // category shows no heading for it.
            ChangeGroup("🆕 Добавлено", release.changes.added)
            ChangeGroup("✨ Улучшено", release.changes.improved)
            ChangeGroup("🐞 Исправлено", release.changes.fixed)
            ChangeGroup("🔐 Безопасность", release.changes.security)
        }
    }
}

/**
 * Only the part of releasedAt before the first 'T' is kept, so an ISO timestamp is reduced to its
 * date. That part is parsed and formatted as day, full Russian month name and year. A blank or
 * unparsable value yields null, and the header then shows the version alone.
 */
private fun releaseHeader(release: AppRelease): String {
    val date = release.releasedAt
        .substringBefore('T')
        .takeIf { it.isNotBlank() }
        ?.let { value ->
            runCatching {
                LocalDate.parse(value).format(
                    DateTimeFormatter.ofPattern("d MMMM uuuu", Locale("ru", "RU"))
                )
            }.getOrNull()
        }
    return if (date == null) "Версия ${release.version}" else "Версия ${release.version} • $date"
}

@Composable
private fun ChangeGroup(title: String, items: List<String>) {
    if (items.isEmpty()) return
    Text(title, fontWeight = FontWeight.Bold)
    items.forEach { Text("• $it") }
}

@Composable
fun WhatsNewDialog(
    release: AppRelease,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {
            Button(onClick = onDismiss) {
                Text("Начать пользоваться")
            }
        },
        title = { Text("🎉 Обновление ${release.version} установлено") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(release.title.ifBlank { "Что нового" }, fontWeight = FontWeight.Bold)
                // At most five highlights are listed. The notes are shown only when there are no
                // highlights, so the dialog never shows both.
                release.highlights.take(5).forEach { Text("✓ $it") }
                if (release.highlights.isEmpty() && release.notes.isNotBlank()) {
                    Text(release.notes)
                }
            }
        }
    )
}
