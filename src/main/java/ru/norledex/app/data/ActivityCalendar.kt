/*
 * One month of activity days with its summary, daily goal and timezone.
 */
package ru.norledex.app.data

data class ActivityCalendar(
    val month: String,
    val timezone: String,
    val dailyGoal: Int,
    val summary: ActivityMonthSummary,
    val days: List<ActivityDay>,
)
