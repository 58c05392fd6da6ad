/*
 * Immutable snapshot of one training session, holding progress counts, status, result, timing
 * settings and optional feedback and help.
 */
package ru.norledex.app.data

/**
 * task is nullable, and the defaults describe an active, unfinished session with timeMode per_task
 * and 30 seconds per task.
 */
data class Training(
    val id: Int,
    val taskCount: Int,
    val task: LearningTask?,
    val topicTitle: String = "",
    val answeredCount: Int = 0,
    val startedAt: String = "",
    val status: String = "active",
    val finished: Boolean = false,
    val resultPercent: Int = 0,
    val correctCount: Int = 0,
    val errorCount: Int = 0,
    val starsAwarded: Int = 0,
    val timeMode: String = "per_task",
    val timePerTaskSeconds: Int = 30,
    val deadlineAt: String = "",
    val feedback: TrainingFeedback? = null,
    val help: TrainingHelp? = null,
    val helpEnabled: Boolean = true,
)
