/*
 * Bundles task, timing, star-reward and schedule options into one immutable value whose defaults
 * give a complete configuration when nothing is set.
 */
package ru.norledex.app.data

/**
 * Defaults put all seven day numbers 1..7 in scheduleDays, and a Set holds each day only once.
 */
data class ChildSettings(
    val taskCount: Int = 10,
    val difficulty: Int = 1,
    val timeMode: String = "per_task",
    val timePerTaskSeconds: Int = 30,
    val totalTrainingTimeSeconds: Int = 600,
    val autoDifficulty: Boolean = true,
    val starsPerCorrect: Int = 1,
    val starsPerWrong: Int = 0,
    val starsPerTraining: Int = 0,
    val scheduleEnabled: Boolean = false,
    val scheduleTime: String = "18:00",
    val scheduleDays: Set<Int> = (1..7).toSet(),
    val scheduleTimezone: String = "UTC",
    val scheduleAdvanceEnabled: Boolean = true,
    val scheduleAdvanceMinutes: Int = 15,
    val trainingHelpEnabled: Boolean = true,
)
