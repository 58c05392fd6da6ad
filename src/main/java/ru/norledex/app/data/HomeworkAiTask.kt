/*
 * Describes one numbered task: question, child's raw and normalized answers, correct answer,
 * nullable correctness, review status, explanation, confidence and page, column and row position.
 */
package ru.norledex.app.data

data class HomeworkAiTask(
    val number: Int,
    val question: String,
    val childAnswer: String,
    val normalizedAnswer: String,
    val correctAnswer: String,
    val isCorrect: Boolean?,
    val reviewStatus: String,
    val explanation: String,
    val confidence: Double,
    val verifiedBy: String,
    val page: Int,
    val column: Int,
    val rowInColumn: Int,
    val sourceSection: String
)
