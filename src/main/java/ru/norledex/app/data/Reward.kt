/*
 * Immutable reward record with star progress fields and a separate, conditionType-driven progress;
 * only the first seven fields must be supplied.
 */
package ru.norledex.app.data

/**
 * conditionType defaults to "stars", while progressValue, targetValue and costStars default to
 * zero.
 */
data class Reward(
    val id: Int,
    val title: String,
    val status: String,
    val stars: Int,
    val targetStars: Int,
    val remaining: Int,
    val progressPercent: Int,
    val childName: String = "",
    val hidden: Boolean = false,
    val conditionType: String = "stars",
    val progressValue: Int = 0,
    val targetValue: Int = 0,
    val costStars: Int = 0,
    val conditionLabel: String = "",
    val progressUnit: String = "",
    val completedAt: String = "",
    val confirmedBy: String = ""
)
