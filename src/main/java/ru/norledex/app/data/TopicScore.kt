/*
 * Pairs a topic title with a whole-number percentage result.
 */
package ru.norledex.app.data

data class TopicScore(
    val title: String,
    val resultPercent: Int,
)
