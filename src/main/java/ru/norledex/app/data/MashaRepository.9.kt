package ru.norledex.app.data

import org.json.JSONArray
import org.json.JSONObject

class MashaRepository(
    private val api: ApiClient,
    private val offlineStore: OfflineStore? = null,
) {
    suspend fun registerPushInstallation(
        installationId: String,
        categories: Set<String>,
        enabled: Boolean,
    ): PushPreferences {
        val body = JSONObject()
            .put("firebase_installation_id", installationId)
            .put("categories", JSONArray(categories.sorted()))
            .put("enabled", enabled)
        return api.objectRequest("/api/push/installation", "PUT", body).toPushPreferences()
    }

    suspend fun deletePushInstallation() {
        api.objectRequest("/api/push/installation", "DELETE")
    }

    suspend fun settings(childId: Int): ChildSettings {
        val json = try {
            api.objectRequest("/api/children/$childId/settings").also {
                // The cache is written only after a successful response.
                offlineStore?.cache("settings:$childId", it.toString())
            }
        } catch (error: Exception) {
            if (!error.isOfflineFailure()) throw error
            // Unsynced local edits take precedence over the last settings received from the server.
            offlineStore?.cached("pending_settings:$childId")?.let { return JSONObject(it).toChildSettings() }
            offlineStore?.cached("settings:$childId")?.let { return JSONObject(it).toChildSettings() }
            throw error
        }
        return json.toChildSettings()
    }

    suspend fun saveSettings(childId: Int, settings: ChildSettings): ChildSettings {
        val body = JSONObject()
            .put("task_count", settings.taskCount)
            .put("difficulty", settings.difficulty)
            .put("time_mode", settings.timeMode)
            .put("time_per_task_seconds", settings.timePerTaskSeconds)
            .put("total_training_time_seconds", settings.totalTrainingTimeSeconds)
            .put("auto_difficulty_enabled", settings.autoDifficulty)
            .put("stars_per_correct", settings.starsPerCorrect)
            .put("stars_per_wrong", settings.starsPerWrong)
            .put("stars_per_training", settings.starsPerTraining)
            .put("schedule_enabled", settings.scheduleEnabled)
            .put("schedule_time", settings.scheduleTime)
            .put("schedule_days", JSONArray(settings.scheduleDays.sorted()))
            .put("schedule_timezone", settings.scheduleTimezone)
            .put("schedule_advance_enabled", settings.scheduleAdvanceEnabled)
            .put("schedule_advance_minutes", settings.scheduleAdvanceMinutes)
            .put("training_help_enabled", settings.trainingHelpEnabled)
        return try {
            api.objectRequest("/api/children/$childId/settings", "PUT", body)
            // The PUT response is ignored; settings are read back so the value returned and the
            // "settings:" cache reflect the server state.
            settings(childId)
        } catch (error: Exception) {
            if (!error.isOfflineFailure()) throw error
            // Offline: keep the edit as pending and report it back as the current settings.
            offlineStore?.cache("pending_settings:$childId", body.toString())
            // The returned settings are built from the same JSON that was queued, so callers see
            // the pending edit.
            body.toChildSettings()
        }
    }

    private suspend fun cachedObject(
        key: String,
        request: suspend () -> JSONObject,
    ): JSONObject = try {
        request().also { offlineStore?.cache(key, it.toString()) }
    } catch (error: Exception) {
        if (!error.isOfflineFailure()) throw error
        // With no cached copy, or no store, the original offline error is rethrown.
        offlineStore?.cached(key)?.let(::JSONObject) ?: throw error
    }

    private suspend fun cachedArray(
        key: String,
        request: suspend () -> JSONArray,
    ): JSONArray = try {
        request().also { offlineStore?.cache(key, it.toString()) }
    } catch (error: Exception) {
        if (!error.isOfflineFailure()) throw error
        offlineStore?.cached(key)?.let(::JSONArray) ?: throw error
    }

    suspend fun logout() {
        // Logout is refused while anything is queued offline, because clearAll below would discard
        // it.
        if ((offlineStore?.pendingCount() ?: 0) > 0) {
            throw IllegalStateException("Сначала подключите интернет и синхронизируйте сохранённые данные")
        }
        // Failing to unregister push notifications must not block logout.
        runCatching { deletePushInstallation() }
        try {
            api.objectRequest("/api/auth/logout", "POST", JSONObject())
        } catch (error: ApiException) {
            // A 401 means the session is already gone, so logout proceeds; any other error stops
            // before local data is cleared.
            if (error.status != 401) throw error
        }
        // Local data and the session are cleared only after the server logout has succeeded or
        // returned 401.
        offlineStore?.clearAll()
        api.clearSession()
    }
}
