package ru.norledex.app.data

import org.json.JSONArray
import org.json.JSONObject

class MashaRepository(
    private val api: ApiClient,
    private val offlineStore: OfflineStore?,
) {
    private fun answerOffline(pack: JSONObject, taskId: Int?, answer: Int?, timedOut: Boolean): Training {
        val task = pack.currentOfflineTask()
        if (taskId != null) {
            // A null taskId skips this check. A mismatch throws IllegalStateException, so an
            // answer for a stale task never updates the pack.
            check(taskId == task.getInt("id")) { "Набор заданий изменился" }
        }
        // A timeout always counts as wrong, even if the answer matches. A null answer never
        // matches.
        val correct = !timedOut && answer == task.getInt("correct_answer")
        val helpLevel = pack.optInt("local_help_level")
        // A missing array is created and stored in the pack, so the appended answer is saved with
        // it.
        val answers = pack.optJSONArray("local_answers") ?: JSONArray().also { pack.put("local_answers", it) }
        answers.put(
            JSONObject().put("task_id", task.getInt("id")).put("answer", answer).put("elapsed_seconds", 0)
                .put("timed_out", timedOut).put("help_level", helpLevel)
        )
        // local_index is not advanced here. For example, local_index 9 with task_count 10 gives 9
        // + 1 >= 10, so this answer finishes the training.
        val finished = pack.optInt("local_index") + 1 >= pack.getInt("task_count")
        // A correct answer earns stars only when less than two help levels were opened.
        val answerStars = when {
            correct && helpLevel < 2 -> pack.optInt("stars_per_correct")
            // A timed-out answer also loses stars_per_wrong.
            !correct -> -pack.optInt("stars_per_wrong")
            else -> 0
        }
        // The training bonus is added only on the answer that finishes the set.
        val trainingStars = if (finished) pack.optInt("stars_per_training") else 0
        pack.put("local_stars_delta", pack.optInt("local_stars_delta") + answerStars + trainingStars)
            .put(
                "local_feedback",
                JSONObject().put("kind", if (correct) "correct" else "wrong").put("streak", 0)
                    .put(
                        "text",
                        if (correct) {
                            "Правильно! Отличная работа. Результат сохранён на телефоне."
                        } else {
                            "Почти получилось. Правильный ответ — ${task.getInt("correct_answer")}. Продолжай, следующий пример обязательно получится!"
                        }
                    )
            )
            .put("local_status", if (finished) "finished" else "feedback")
            .put("local_help_level", 0)
        // local_queued makes sure finishTraining runs only once per pack. Later calls on a
        // finished pack only update it.
        if (finished && !pack.optBoolean("local_queued")) {
            pack.put("local_queued", true)
            offlineStore?.finishTraining(pack, "finished")
        } else {
            offlineStore?.updatePack(pack.getInt("id"), pack)
        }
        return pack.toOfflineTraining()
    }

    suspend fun statistics(childId: Int, period: String): Statistics {
        // The cache key includes both child and period, so each period is cached separately.
        val json = cachedObject("statistics:$childId:$period") {
            api.objectRequest("/api/statistics?child_id=$childId&period=$period")
        }
        return Statistics(
            period,
            json.optInt("training_count"),
            json.optInt("task_count"),
            json.optInt("correct_count"),
            json.optInt("error_count"),
            json.optInt("result_percent"),
            json.optDouble("average_seconds"),
            json.optDouble("duration_seconds"),
            json.optJSONObject("best_topic")?.toTopicScore(),
            json.optJSONObject("weak_topic")?.toTopicScore(),
            json.optJSONArray("sessions")?.let { array ->
                (0 until array.length()).map { array.getJSONObject(it).toTrainingSession() }
            } ?: emptyList(),
            json.optInt("help_request_count"),
            json.optInt("helped_task_count"),
            json.optInt("solved_after_help_count"),
            json.optInt("detailed_help_task_count"),
            json.optInt("max_help_level"),
            json.optJSONArray("help_topics")?.let { array ->
                (0 until array.length()).map { array.getJSONObject(it).toHelpTopicStat() }
            } ?: emptyList(),
        )
    }

    suspend fun errors(childId: Int): List<ErrorAttempt> {
        val array = cachedArray("errors:$childId") {
            api.arrayRequest("/api/errors?child_id=$childId&limit=20")
        }
        return (0 until array.length()).map { array.getJSONObject(it).toErrorAttempt() }
    }

    suspend fun activityCalendar(childId: Int, month: String): ActivityCalendar {
        // The calendar bypasses the cache and always hits the API.
        val json = api.objectRequest("/api/activity/calendar?child_id=$childId&month=$month")
        // A missing summary throws, while other fields fall back to defaults: timezone "UTC",
        // daily goal 10.
        val summary = json.getJSONObject("summary")
        val calendarMonth = json.getString("month")
        val timezone = json.optString("timezone", "UTC")
        val dailyGoal = json.optInt("daily_goal", 10)
        val monthSummary = ActivityMonthSummary(
            summary.optInt("active_days"),
            summary.optInt("training_count"),
            summary.optInt("task_count"),
            summary.optInt("correct_count"),
            summary.optInt("error_count"),
            summary.optInt("result_percent"),
            summary.optDouble("duration_seconds"),
            summary.optInt("stars_awarded"),
            summary.optInt("error_practice_days"),
            summary.optInt("longest_streak"),
        )
        val days = json.optJSONArray("days")?.let { array ->
            (0 until array.length()).map { array.getJSONObject(it).toActivityDay() }
        } ?: emptyList()
        return ActivityCalendar(calendarMonth, timezone, dailyGoal, monthSummary, days)
    }
}
