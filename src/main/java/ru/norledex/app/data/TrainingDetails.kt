/*
 * Bundles one training session with a list of per-task results.
 */
package ru.norledex.app.data

data class TrainingDetails(
    val session: TrainingSession,
    val tasks: List<TrainingTaskResult>,
)
