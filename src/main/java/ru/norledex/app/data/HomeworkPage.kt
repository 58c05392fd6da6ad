/*
 * Describes one homework page file by its name, MIME type, size, sort position and content URL.
 */
package ru.norledex.app.data

data class HomeworkPage(
    val id: Int,
    val originalName: String,
    val mimeType: String,
    val byteSize: Int,
    val sortOrder: Int,
    val contentUrl: String,
)
