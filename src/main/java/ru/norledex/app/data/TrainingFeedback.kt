/*
 * Holds feedback text, its kind, and a streak defaulting to zero.
 */
package ru.norledex.app.data

data class TrainingFeedback(
    val text: String,
    val kind: String,
    val streak: Int = 0,
)
