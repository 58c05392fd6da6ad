/*
 * Creates a homework record, uploads each photo as a prepared page, submits it, then refreshes
 * homework in state.
 */
package ru.norledex.app.ui

import android.net.Uri
import ru.norledex.app.data.HomeworkImageProcessor

@Throws(Throwable::class)
suspend fun MashaViewModel.sendHomework(photos: List<Uri>, subject: String, comment: String) {
    if (photos.isEmpty()) {
        throw IllegalArgumentException("Добавьте хотя бы одну фотографию")
    }
    // Allows 1 to 10 photos; an 11-photo list fails before any record is created.
    if (photos.size > 10) {
        throw IllegalArgumentException("Можно отправить не больше 10 фотографий")
    }
    val created = repository.createHomework(subject, comment)
    // Each photo becomes a page, numbered by its position in the list
    photos.forEachIndexed { index, uri ->
        val page = HomeworkImageProcessor.prepare(getApplication(), uri)
        repository.uploadHomeworkPage(created.id, index, page)
    }
    // Runs only after every upload returns; a failing upload throws and skips submission.
    repository.submitHomework(created.id)
    // The revision grows by one per completed send, e.g. 3 becomes 4.
    _state.value = _state.value.copy(
        homework = repository.homework(),
        homeworkSendRevision = _state.value.homeworkSendRevision + 1,
        message = "Домашняя работа отправлена родителю"
    )
}
