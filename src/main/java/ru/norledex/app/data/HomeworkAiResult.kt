/*
 * Holds one homework check: subject, summary, quality verdict and message, its tasks, confidence,
 * a parent-attention flag and notice.
 */
package ru.norledex.app.data

data class HomeworkAiResult(
    val subject: String,
    val summary: String,
    val qualityStatus: String,
    val qualityMessage: String,
    val tasks: List<HomeworkAiTask>,
    val confidence: Double,
    val needsParentAttention: Boolean,
    val notice: String
)
