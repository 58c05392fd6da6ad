package ru.norledex.app.data

import android.net.Uri

data class AttachmentUpload(
    val name: String,
    val contentType: String,
    val uri: Uri
)
