/*
 * Records a training session's answer counts, result percentage, timings, stars awarded and help
 * statistics as plain values.
 */
package ru.norledex.app.data

data class TrainingSession(
    val id: Int,
    val topic: String,
    val answeredCount: Int,
    val correctCount: Int,
    val errorCount: Int,
    val resultPercent: Int,
    val averageSeconds: Double,
    val durationSeconds: Double,
    val starsAwarded: Int,
    val startedAt: String,
    val finishedAt: String,
    val helpRequestCount: Int = 0,
    val helpedTaskCount: Int = 0,
    val solvedAfterHelpCount: Int = 0,
    val maxHelpLevel: Int = 0,
)
