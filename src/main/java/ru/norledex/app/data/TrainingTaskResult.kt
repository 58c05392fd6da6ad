/*
 * Records one task's question, given answer, correctness and the help used on it.
 */
package ru.norledex.app.data

data class TrainingTaskResult(
    val question: String,
    val topicTitle: String = "",
    val answer: Int?,
    val correct: Boolean,
    val correctAnswer: Int? = null,
    val timedOut: Boolean = false,
    val helpLevel: Int = 0,
    val helpRequests: Int = 0,
    val solvedAfterHelp: Boolean = false,
    val helpEvents: List<HelpEvent> = emptyList(),
)
