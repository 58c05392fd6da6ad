/*
 * Immutable monthly totals: active days, trainings, tasks, results, duration, stars,
 * error-practice days and the longest streak.
 */
package ru.norledex.app.data

data class ActivityMonthSummary(
    val activeDays: Int,
    val trainingCount: Int,
    val taskCount: Int,
    val correctCount: Int,
    val errorCount: Int,
    val resultPercent: Int,
    val durationSeconds: Double,
    val starsAwarded: Int,
    val errorPracticeDays: Int,
    val longestStreak: Int
)
