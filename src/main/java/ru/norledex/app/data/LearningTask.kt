package ru.norledex.app.data

/** Задание: id, позиция в наборе, общее число заданий и текст вопроса. */
data class LearningTask(
    val id: Int,
    val position: Int,
    val total: Int,
    val question: String,
)
