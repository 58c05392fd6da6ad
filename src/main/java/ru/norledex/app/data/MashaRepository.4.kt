package ru.norledex.app.data

import org.json.JSONObject

class MashaRepository(
    private val api: ApiClient,
    private val offlineStore: OfflineStore?
) {
    suspend fun startTraining(childId: Int, topicId: Int?): Training {
        val body = JSONObject().put("child_id", childId).apply {
            // Leaving out topic_id starts a general training.
            if (topicId != null) put("topic_id", topicId)
        }
        return try {
            api.objectRequest("/api/trainings", "POST", body).toTraining()
        } catch (error: Exception) {
            // Only a general training can be started from the preloaded offline packs
            if (!isOfflineFailure(error) || topicId != null) throw error
            offlineStore?.beginTraining(childId)?.toOfflineTraining()?.let { return it }
            throw IllegalStateException("Нет загруженных тренировок. Подключитесь к интернету один раз.")
        }
    }
    suspend fun activeTraining(childId: Int): Training? {
        return try {
            val response = api.objectRequest("/api/trainings/active?child_id=$childId")
            // If the server reports nothing active, a locally stored training is still offered.
            if (response.optBoolean("active")) response.toTraining() else {
                offlineStore?.activeTraining()?.toOfflineTraining()
            }
        } catch (error: Exception) {
            if (!isOfflineFailure(error)) throw error
            offlineStore?.activeTraining()?.toOfflineTraining()
        }
    }
    suspend fun pauseTraining(trainingId: Int): Training {
        // When a local pack exists, the pause is recorded only locally and the server is not
        // called. It is called only if the pack cannot be turned into a Training.
        offlineStore?.pack(trainingId)?.let { pack ->
            offlineStore.updatePack(
                trainingId,
                pack.put("local_status", "paused")
            )
            pack.toOfflineTraining()?.let { return@pauseTraining it }
        }
        return api.objectRequest("/api/trainings/$trainingId/pause", "POST", JSONObject()).toTraining()
    }
    suspend fun resumeTraining(trainingId: Int): Training {
        offlineStore?.pack(trainingId)?.let { pack ->
            offlineStore.updatePack(
                trainingId,
                pack.put("local_status", "active")
            )
            pack.toOfflineTraining()?.let { return@resumeTraining it }
        }
        return api.objectRequest("/api/trainings/$trainingId/resume", "POST", JSONObject()).toTraining()
    }
    suspend fun stopTraining(training: Training, childId: Int, reason: String?): Training? {
        val pack = offlineStore?.pack(training.id)
        if (pack != null) {
            // Marking the pack as queued keeps a repeated stop from passing the same training to
            // finishTraining twice.
            if (!pack.optBoolean("local_queued")) {
                offlineStore?.finishTraining(pack.put("local_queued", true), "stopped")
            }
            return pack.put("local_status", "stopped").toOfflineTraining()
        }
        val response = try {
            api.objectRequest(
                "/api/trainings/${training.id}/stop",
                "POST",
                JSONObject().put("reason", reason)
            )
        } catch (error: Exception) {
            if (!isOfflineFailure(error)) throw error
            // Remember the stop so it can be sent once the connection is back
            val key = "pending_training_stops:$childId"
            val cached = offlineStore?.cached(key)
            val pending = if (offlineStore != null && cached != null) JSONObject(cached) else JSONObject()
            offlineStore?.cache(key, pending.put(training.id.toString(), reason).toString())
            // Only the status and finished flag change here. The other fields stay as they were on
            // the given training.
            return training.copy(status = "stopped", finished = true)
        }
        val summary = response.optJSONObject("summary")
        return response.toTraining().copy(
            finished = true,
            resultPercent = summary?.optInt("result_percent") ?: 0,
            correctCount = summary?.optInt("correct_count") ?: 0,
            errorCount = summary?.optInt("error_count") ?: 0,
            starsAwarded = summary?.optInt("stars_awarded") ?: 0
        )
    }
    suspend fun answer(trainingId: Int, taskId: Int?, integer: Int?, timedOut: Boolean = false): Training {
        // Answers for a locally stored training never reach the server.
        offlineStore?.pack(trainingId)?.let { pack ->
            return answerOffline(pack, taskId, integer, timedOut)
        }
        val body = JSONObject().put("timed_out", timedOut).apply {
            if (taskId != null) put("task_id", taskId)
            if (integer != null) put("answer", integer)
        }
        val response = api.objectRequest("/api/trainings/$trainingId/answer", "POST", body)
        val finished = response.optBoolean("finished")
        val summary = response.optJSONObject("summary")
        return Training(
            id = trainingId,
            taskCount = summary?.optInt("task_count") ?: response.optInt("task_count"),
            task = response.optJSONObject("next_task")?.toTask(),
            status = response.optString("status", if (finished) "finished" else "feedback"),
            finished = finished,
            resultPercent = summary?.optInt("result_percent") ?: 0,
            correctCount = summary?.optInt("correct_count") ?: 0,
            errorCount = summary?.optInt("error_count") ?: 0,
            starsAwarded = summary?.optInt("stars_awarded") ?: 0,
            feedback = response.optJSONObject("feedback")?.toTrainingFeedback()
        )
    }
    suspend fun continueTraining(trainingId: Int): Training? {
        offlineStore?.pack(trainingId)?.let { pack ->
            val finished = pack.optString("local_status") == "finished"
            // A finished pack only drops its feedback and keeps "finished". Otherwise the chained
            // calls move to the next task, set "active" and clear the feedback.
            if (finished) pack.remove("local_feedback") else pack.put("local_index", pack.optInt("local_index") + 1)
                .put("local_status", "active").remove("local_feedback")
            offlineStore.updatePack(
                trainingId,
                pack,
                if (pack.optString("local_status") == "finished") "completed" else "active"
            )
            pack.toOfflineTraining()?.let { return@continueTraining it }
        }
        return api.objectRequest("/api/trainings/$trainingId/continue", "POST", JSONObject()).toTraining()
    }
}
