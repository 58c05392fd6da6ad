/*
 * Models one child's homework submission together with its pages and the results of automated AI
 * checking and manual review.
 */
package ru.norledex.app.data

/**
 * Pages default to an empty list, AI and manual results to null, and error, stage and timing text
 * to empty strings, so a submission can be created with only its core fields.
 */
data class HomeworkSubmission(
    val id: Int,
    val childId: Int,
    val childName: String,
    val subject: String,
    val childComment: String,
    val parentComment: String,
    val status: String,
    val pageCount: Int,
    val createdAt: String,
    val submittedAt: String,
    val pages: List<HomeworkPage> = emptyList(),
    val aiResult: HomeworkAiResult? = null,
    val aiError: String = "",
    val aiErrorMessage: String = "",
    val aiStage: String = "",
    val processingStartedAt: String = "",
    val reviewSource: String = "",
    val manualReview: HomeworkManualReview? = null,
)
