/*
 * Holds one manual review's verdict, grade, comment, errors, recommendations and review time, all
 * as text.
 */
package ru.norledex.app.data

data class HomeworkManualReview(
    val verdict: String,
    val grade: String,
    val comment: String,
    val errors: String,
    val recommendations: String,
    val reviewedAt: String,
)
