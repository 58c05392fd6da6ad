/*
 * One recorded attempt: topic, question, a nullable given answer, the correct answer and a timeout
 * flag.
 */
package ru.norledex.app.data

data class ErrorAttempt(
    val id: Int,
    val topic: String,
    val question: String,
    val answer: Int?,
    val correctAnswer: Int,
    val timedOut: Boolean,
    val answeredAt: String = "",
)
