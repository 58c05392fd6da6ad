package ru.norledex.app.data

/**
 * Results for one period; best and weak topic are null when the server sends none.
 */
data class Statistics(
    val period: String,
    val trainingCount: Int,
    val taskCount: Int,
    val correctCount: Int,
    val errorCount: Int,
    val resultPercent: Int,
    val averageSeconds: Double,
    val durationSeconds: Double,
    val bestTopic: TopicScore?,
    val weakTopic: TopicScore?,
    val sessions: List<TrainingSession>,
    val helpRequestCount: Int,
    val helpedTaskCount: Int,
    val solvedAfterHelpCount: Int,
    val detailedHelpTaskCount: Int,
    val maxHelpLevel: Int,
    val helpTopics: List<HelpTopicStat>
)
