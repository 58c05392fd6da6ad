package ru.norledex.app.data

import org.json.JSONArray
import org.json.JSONObject

class MashaRepository(private val api: ApiClient) {
    suspend fun trainingDetails(trainingId: Int): TrainingDetails {
        val body = api.objectRequest("/api/trainings/$trainingId")
        // A response without a "summary" object makes requireNotNull throw
        // IllegalArgumentException, so the whole call fails instead of returning partial details.
        val summary = requireNotNull(body.optJSONObject("summary"))
        // The fallback title is used only when the "topic" key is absent.
        val topicTitle = body.optString("topic", "Тренировка")
        // A missing "tasks" array gives an empty task list, and a missing "help_events" array
        // gives an empty event list.
        return TrainingDetails(
            summary.toTrainingSession(topicTitle),
            body.optJSONArray("tasks")
                ?.let { array ->
                    (0 until array.length()).map { index ->
                        val task = array.getJSONObject(index)
                        TrainingTaskResult(
                            task.optString("question"),
                            task.optString("topic_title"),
                            task.optIntOrNull("answer"),
                            task.optInt("is_correct") == 1,
                            task.optIntOrNull("correct_answer"),
                            task.optBoolean("timed_out"),
                            task.optInt("help_level"),
                            task.optInt("help_requests"),
                            task.optBoolean("solved_after_help"),
                            task.optJSONArray("help_events")
                                ?.let { events ->
                                    (0 until events.length()).map { eventIndex ->
                                    val item = events.getJSONObject(eventIndex)
                                    HelpEvent(
                                        item.optInt("level"),
                                        item.optString("event_type"),
                                        item.optString("created_at")
                                    )
                                }
                                }.orEmpty()
                        )
                    }
                }
                .orEmpty()
        )
    }

    suspend fun repeatErrors(childId: Int, trainingId: Int? = null): Training {
        val requestBody = JSONObject()
            .put("child_id", childId)
            .put("limit", 30)
        // "training_id" is sent only when given, so a null value leaves the key out of the body.
        trainingId?.let { requestBody.put("training_id", it) }

        val body = api.objectRequest(
            "/api/trainings/repeat-errors",
            "POST",
            requestBody
        )
        return body.toTraining()
    }

    suspend fun rewards(childId: Int): List<Reward> {
        // The cache key includes the child id, so each child gets its own entry.
        val array = cachedArray("rewards:$childId") {
            api.arrayRequest("/api/rewards?child_id=$childId")
        }
        return (0 until array.length()).map { array.getJSONObject(it).toReward() }
    }

    suspend fun rewardHistory(childId: Int, period: String = "all"): List<Reward> {
        // Child id and period are both in the key, so each period is cached apart from the others.
        val array = cachedArray("reward_history:$childId:$period") {
            api.arrayRequest("/api/rewards/history?child_id=$childId&period=$period")
        }
        return (0 until array.length()).map { array.getJSONObject(it).toReward() }
    }

    suspend fun stars(childId: Int): Stars {
        val body = cachedObject("stars:$childId") {
            api.objectRequest("/api/stars?child_id=$childId")
        }
        return Stars(
            body.optInt("balance"),
            body.optJSONArray("transactions")
                ?.let { array -> (0 until array.length()).map { array.getJSONObject(it).toStarTransaction() } }
                .orEmpty()
        )
    }

    suspend fun createRewards(
        childIds: Set<Int>,
        title: String,
        conditionType: String,
        targetValue: Int,
        costStars: Int,
        hidden: Boolean
    ) {
        // Taking a Set means each child id is sent at most once.
        val children = JSONArray()
        childIds.forEach { children.put(it) }
        // The response array is not read, so this call only reports failure by throwing.
        api.arrayRequest(
            "/api/rewards",
            "POST",
            JSONObject()
                .put("child_ids", children)
                .put("title", title)
                .put("condition_type", conditionType)
                .put("target_value", targetValue)
                .put("cost_stars", costStars)
                .put("is_hidden", hidden)
        )
    }

    suspend fun adjustStars(childId: Int, amount: Int, reason: String) {
        api.objectRequest(
            "/api/stars/adjust",
            "POST",
            JSONObject().put("child_id", childId).put("amount", amount).put("reason", reason)
        )
    }

    suspend fun resetStars(childId: Int) {
        api.objectRequest("/api/children/$childId/stars/reset", "POST", JSONObject())
    }

    suspend fun requestReward(rewardId: Int) {
        api.objectRequest("/api/rewards/$rewardId/request", "POST", JSONObject())
    }

    suspend fun confirmReward(rewardId: Int) {
        api.objectRequest("/api/rewards/$rewardId/confirm", "POST", JSONObject())
    }

}
