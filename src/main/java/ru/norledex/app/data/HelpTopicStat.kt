/*
 * Per-title counts of helped tasks, help requests and tasks solved after help.
 */
package ru.norledex.app.data

data class HelpTopicStat(
    val title: String,
    val helpedTaskCount: Int,
    val helpRequestCount: Int,
    val solvedAfterHelpCount: Int
)
