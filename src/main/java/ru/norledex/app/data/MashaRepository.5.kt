package ru.norledex.app.data

import org.json.JSONObject

class MashaRepository(private val api: ApiClient, private val offlineStore: OfflineStore? = null) {

    suspend fun requestTrainingHelp(trainingId: Int, advance: Boolean = false): Training {
        // Offline packs get their hint locally; the level grows up to 3 and level 3 reveals the answer
        offlineStore?.pack(trainingId)?.let { pack ->
            val next = if (advance) (pack.optInt("local_help_level", 1) + 1).coerceAtMost(3) else 1
            val task = currentOfflineTask(pack)
            val correct = task.optInt("correct_answer")
            val text = when (next) {
                1 -> "Прочитай пример ещё раз и определи действия. Считай аккуратно, слева направо."
                2 -> "Раздели пример на небольшие шаги и запиши промежуточный результат."
                else -> "Проверь себя: правильный ответ — $correct. Разбери шаги и попробуй похожий пример самостоятельно."
            }
            pack.put("local_status", "help").put("local_help_level", next).put("local_help_text", text)
            offlineStore.updatePack(trainingId, pack)
            // The updated pack is saved before conversion; if it cannot be turned into a Training,
            // the server is asked instead.
            return toOfflineTraining(pack) ?: api.objectRequest("/api/trainings/$trainingId/help", "POST", JSONObject().put("advance", advance)).toTraining()
        }
        return api.objectRequest("/api/trainings/$trainingId/help", "POST", JSONObject().put("advance", advance)).toTraining()
    }

    suspend fun closeTrainingHelp(trainingId: Int): Training {
        offlineStore?.pack(trainingId)?.let { pack ->
            pack.put("local_status", "active").remove("local_help_text")
            offlineStore.updatePack(trainingId, pack)
            return toOfflineTraining(pack) ?: api.objectRequest("/api/trainings/$trainingId/help/close", "POST", JSONObject()).toTraining()
        }
        return api.objectRequest("/api/trainings/$trainingId/help/close", "POST", JSONObject()).toTraining()
    }

    suspend fun refreshOfflinePacks(childId: Int) {
        val response = api.objectRequest("/api/offline/packs?child_id=$childId")
        offlineStore?.replaceReadyPacks(childId, response)
    }

    suspend fun synchronizeOfflineData(childId: Int, refreshPacks: Boolean = true) {
        offlineStore?.cached("pending_training_stops:$childId")?.let { raw ->
            val stops = JSONObject(raw)
            stops.keys().asSequence().toList().forEach { id ->
                api.objectRequest("/api/trainings/$id/stop", "POST", JSONObject().put("reason", stops.getString(id)))
            }
            // Queued entries are removed only after every request succeeds; if one throws, the key
            // stays and all entries are sent again on the next sync.
            offlineStore.removeCache("pending_training_stops:$childId")
        }
        offlineStore?.cached("pending_settings:$childId")?.let { raw ->
            api.objectRequest("/api/children/$childId/settings", "PUT", JSONObject(raw))
            offlineStore.removeCache("pending_settings:$childId")
        }
        offlineStore?.cached("pending_topics:$childId")?.let { raw ->
            val values = JSONObject(raw)
            values.keys().forEach { key ->
                api.objectRequest("/api/children/$childId/topics/$key", "PUT", JSONObject().put("enabled", values.getBoolean(key)))
            }
            offlineStore.removeCache("pending_topics:$childId")
        }
        val store = offlineStore ?: return
        // With no pending batch the method returns here, so packs are not refreshed either.
        val batch = store.pendingBatch() ?: return
        // An empty event list is not posted, but packs are still refreshed.
        if ((batch.optJSONArray("events")?.length() ?: 0) > 0) {
            val result = api.objectRequest("/api/offline/events/batch", "POST", batch)
            store.acceptResults(result)
        }
        if (refreshPacks) refreshOfflinePacks(childId)
    }

    fun offlineSyncStatus(offline: Boolean = false): OfflineSyncStatus = OfflineSyncStatus(
        offline,
        offlineStore?.pendingCount() ?: 0,
        offlineStore?.readyCount() ?: 0,
        offlineStore?.lastSyncedAt().orEmpty(),
        offlineStore?.dataSizeBytes() ?: 0L,
    )

    fun clearDownloadedTrainings() { offlineStore?.clearReadyPacks() }
    fun isOfflineTraining(trainingId: Int) = offlineStore?.pack(trainingId) != null
    /**
     * Any exception, not only a network failure, counts as unreachable.
     */
    suspend fun serverReachable(): Boolean = runCatching { api.objectRequest("/health") }.isSuccess
}
