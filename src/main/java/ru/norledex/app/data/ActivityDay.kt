/*
 * Immutable value for one date's training activity: counts, result percentage, timings, stars,
 * help requests, and that day's TrainingSession list.
 */
package ru.norledex.app.data

data class ActivityDay(
    val date: String,
    val trainingCount: Int,
    val taskCount: Int,
    val correctCount: Int,
    val errorCount: Int,
    val resultPercent: Int,
    val averageSeconds: Double,
    val durationSeconds: Double,
    val starsAwarded: Int,
    val helpRequestCount: Int,
    val workedOnErrors: Boolean,
    val incompleteCount: Int,
    val sessions: List<TrainingSession>
)
