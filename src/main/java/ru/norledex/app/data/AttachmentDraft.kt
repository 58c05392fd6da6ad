package ru.norledex.app.data

import android.net.Uri

/**
 * An attachment being prepared; uri stays null until a file is selected.
 */
data class AttachmentDraft(
    val name: String,
    val contentType: String,
    val uri: Uri?
)
