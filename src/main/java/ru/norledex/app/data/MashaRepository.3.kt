package ru.norledex.app.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Репозиторий выбирает источник данных: сеть или кэш на устройстве. Он также
 * переводит JSON протокола в объекты экрана, чтобы интерфейс не зависел от
 * формата передачи данных.
 */
class MashaRepository(
    private val api: ApiClient,
    private val offlineStore: OfflineStore? = null,
) {

    suspend fun dashboard(childId: Int): DashboardFocus {
        val json = cachedObject("dashboard:$childId") { api.objectRequest("/api/dashboard?child_id=$childId") }
        // "focus" is required and throws if absent, while missing counts read as 0.
        val focus = json.getJSONObject("focus")
        return DashboardFocus(focus.optString("kind"), focus.optString("title"), focus.optString("body"), json.optInt("error_count"), json.optInt("unread_notifications"))
    }

    suspend fun devices(): List<ChildDevice> {
        val json = cachedArray("devices") { api.arrayRequest("/api/devices") }
        return (0 until json.length()).map { index -> json.getJSONObject(index).toChildDevice() }
    }

    suspend fun registerCurrentDeviceIdentity(deviceKey: String) {
        api.objectRequest("/api/devices/current/identity", method = "PUT", body = JSONObject().put("device_key", deviceKey))
    }

    suspend fun revokeDevice(deviceId: Int) {
        api.objectRequest("/api/devices/$deviceId", method = "DELETE")
    }

    suspend fun topics(childId: Int): List<Topic> {
        return try {
            val json = api.arrayRequest("/api/topics?child_id=$childId")
            // The cached copy is refreshed only after a successful fetch, so the fallback returns
            // the last list the server sent.
            offlineStore?.cache("topics:$childId", json.toString())
            (0 until json.length()).map { index -> json.getJSONObject(index).toTopic() }
        } catch (exception: Exception) {
            // Only offline failures fall back to the cache; any other error propagates. With no
            // store or no cached copy, the original exception is rethrown.
            if (!exception.isOfflineFailure()) throw exception
            val cached = offlineStore?.cached("topics:$childId") ?: throw exception
            val json = JSONArray(cached)
            (0 until json.length()).map { index -> json.getJSONObject(index).toTopic() }
        }
    }

    /** Включает и неактивные темы. */
    suspend fun allTopics(childId: Int): List<Topic> {
        val json = cachedArray("all_topics:$childId") { api.arrayRequest("/api/topics?child_id=$childId&include_inactive=true") }
        return (0 until json.length()).map { index -> json.getJSONObject(index).toTopic() }
    }

    suspend fun createTopic(childId: Int, title: String, description: String, taskType: String, operations: List<String>, minValue: Int?, maxValue: Int?, maxResult: Int?): Topic {
        val body = JSONObject()
            .put("title", title)
            .put("description", description)
            .put("task_type", taskType)
            .put("operation", operations.first())
            .put("operations", JSONArray(operations))
            .put("difficulty", 1)
            .put("child_id", childId)
        // Null bounds are left out of the body rather than sent as JSON null.
        if (minValue != null) body.put("min_value", minValue)
        if (maxValue != null) body.put("max_value", maxValue)
        if (maxResult != null) body.put("max_result", maxResult)
        val json = api.objectRequest("/api/topics", method = "POST", body = body)
        return json.toTopic()
    }

    suspend fun setTopicActive(topicId: Int, active: Boolean) {
        api.objectRequest("/api/topics/$topicId", method = "PATCH", body = JSONObject().put("is_active", active))
    }

    suspend fun setTopicEnabled(childId: Int, topicId: Int, enabled: Boolean) {
        try {
            val body = JSONObject().put("enabled", enabled)
            api.objectRequest("/api/children/$childId/topics/$topicId", method = "PUT", body = body)
        } catch (exception: Exception) {
            if (!exception.isOfflineFailure()) throw exception
            // Без сети изменение сохраняется локально среди ожидающих изменений тем ребёнка.
            val key = "pending_topics:$childId"
            val pending = offlineStore?.cached(key)?.let(::JSONObject) ?: JSONObject()
            // Pending changes are keyed by topic id, so a later toggle of the same topic replaces
            // the earlier one: {"7": false}, then enabling 7 gives {"7": true}.
            offlineStore?.cache(key, pending.put(topicId.toString(), enabled).toString())
        }
    }

}
