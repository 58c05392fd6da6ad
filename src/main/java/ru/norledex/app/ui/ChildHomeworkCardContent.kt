/*
 * Renders the form for a new homework submission: a subject picker, a comment field, camera and
 * gallery buttons, a list of added pages and a send button. All form values and the dropdown flag
 * live in MutableState objects owned by the caller, so this code only reads and writes them and
 * recomposes when they change. The two activity launchers are also passed in. The camera path
 * first records its target URI in pendingCameraUri and then launches. Sending passes the current
 * subject, comment and page list to viewModel.sendHomework.
 */
package ru.norledex.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import ru.norledex.app.camera.HomeworkCameraActivity

@Composable
internal fun ColumnScope.ChildHomeworkCardContent(
    state: AppUiState,
    viewModel: MashaViewModel,
    subjectMenu: MutableState<Boolean>,
    subject: MutableState<String>,
    comment: MutableState<String>,
    context: Context,
    camera: ManagedActivityResultLauncher<Intent, ActivityResult>,
    gallery: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    pendingCameraUri: MutableState<Uri?>,
    photos: MutableState<List<Uri>>,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "Новая работа",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge
        )
        // The Box holds both the button and the DropdownMenu, so the menu is placed relative to
        // the button. The button opens the menu by setting subjectMenu to true. Dismissing the
        // menu sets it back to false.
        Box(contentAlignment = Alignment.TopStart) {
            OutlinedButton(
                onClick = { subjectMenu.value = true },
                modifier = Modifier.fillMaxWidth()
            ) {
                // With minLines and maxLines both set to 2, the button always keeps a two-line
                // height, and longer subject names end in an ellipsis. weight(1f) lets the text
                // take the free width, which pushes the chevron to the right edge.
                Text(
                    subject.value,
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Start,
                    maxLines = 2,
                    minLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Icon(MashaIcons.ChevronDown, null)
            }
            DropdownMenu(
                subjectMenu.value,
                { subjectMenu.value = false }
            ) {
                // Choosing an item stores its string in subject and closes the menu in the same
                // click. The check mark is chosen by comparing strings, so two identical labels in
                // subjects would both show as selected.
                subjects
                    .forEach { value ->
                        DropdownMenuItem(
                            {
                                Text(
                                    value,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis
                                )
                            },
                            {
                                subject.value = value; subjectMenu.value = false
                            },
                            leadingIcon = {
                                if (subject.value == value) Icon(
                                    MashaIcons.Check,
                                    null
                                )
                            }
                        )
                    }
            }
        }
        // take(500) cuts every edit down to 500 characters. For example, pasting 600 characters
        // keeps only the first 500 rather than rejecting the paste.
        OutlinedTextField(
            value = comment.value,
            onValueChange = { comment.value = it.take(500) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Комментарий") },
            minLines = 2
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each tap makes a new file name from the current milliseconds, so earlier shots are
            // not overwritten. mkdirs creates the homework folder on first use. The FileProvider
            // authority is built as packageName plus ".files". The URI is stored before launch, so
            // it is already in state when the camera activity is started with it.
            Button(
                onClick = {
                    // The camera screen writes the shot into a cache file shared through FileProvider
                    val dir = File(context.cacheDir, "homework")
                    dir.mkdirs()
                    val file = File(dir, "camera-${System.currentTimeMillis()}.jpg")
                    val uri =
                        FileProvider.getUriForFile(
                            context,
                            "${context.packageName}.files",
                            file
                        )
                    pendingCameraUri.value = uri
                    camera.launch(HomeworkCameraActivity.intent(context, uri))
                },
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 52.dp),
                content = { Text("Камера") }
            )
            // The picker is limited to images. Its launcher type yields a list of URIs, not a
            // single one.
            OutlinedButton(
                onClick = {
                    gallery.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                },
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 52.dp),
                content = { Text("Галерея") }
            )
        }
        // Shows the current number of pages against the fixed figure of 10.
        Text(
            "Добавлено страниц: ${photos.value.size} из 10",
            fontWeight = FontWeight.Bold
        )
        // Rows are identified only by their position. Delete copies the list, removes that index
        // and assigns a new list, so the state sees a new value. For example, deleting index 1 of
        // three pages makes the old third page show as "Страница 2".
        photos.value
            .forEachIndexed { idx, _ ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text("Страница ${idx + 1}")
                    TextButton(
                        onClick = {
                            val next = photos.value.toMutableList()
                            next.removeAt(idx)
                            photos.value = next
                        },
                        content = { Text("Удалить") }
                    )
                }
            }
        // The button is enabled only when at least one page exists and state.loading is false.
        // This keeps it disabled while a send is in progress.
        Button(
            onClick = { viewModel.sendHomework(subject.value, comment.value, photos.value) },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp),
            enabled = photos.value.isNotEmpty() && !state.loading,
            content = { Text("Отправить") }
        )
        // This is only an informational note; no photo processing happens in this composable.
        Text(
            "Перед отправкой приложение уменьшит фото и удалит метаданные.",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
