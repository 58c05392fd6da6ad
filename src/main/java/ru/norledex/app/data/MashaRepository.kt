/*
 * Maps app actions onto HTTP calls through ApiClient and turns the JSON replies into screen models
 * with the extension converters below. Reads that may run without a connection follow one pattern:
 * ask the server, store the raw reply text under a string key in OfflineStore, and on an
 * offline-class failure (see isOfflineFailure) rebuild the model from that text. Writes made
 * offline are kept under pending_* keys. Offline trainings live in local packs whose local_*
 * fields track progress, and synchronizeOfflineData replays both when the link returns. The
 * in-training actions (pause, resume, answer, continue, help, stop) look for a local pack first,
 * so an existing pack takes precedence over the server.
 */
package ru.norledex.app.data

import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Репозиторий выбирает источник данных: сеть или кэш на устройстве. Он также
 * переводит JSON протокола в объекты экрана, чтобы интерфейс не зависел от
 * формата передачи данных.
 *
 * A null store turns off both caching and the offline fallback.
 */
class MashaRepository(
    private val api: ApiClient,
    private val offlineStore: OfflineStore? = null
) {

    /**
     * Delegates to the client; the repository itself holds only the client and the optional store,
     * no session state.
     */
    fun hasStoredSession(): Boolean = api.hasStoredSession()

    /**
     * Not cached, so an offline failure reaches the caller unchanged.
     */
    suspend fun latestRelease(): AppRelease = api.objectRequest("/api/releases/latest").toAppRelease()

    suspend fun releaseDetails(version: String): AppRelease = api.objectRequest("/api/releases/$version").toAppRelease()

    /**
     * Offset and limit go into the query exactly as given. A reply without an items array yields
     * an empty page, and has_more goes through optBooleanCompat, so true, 1 or the string true all
     * count.
     */
    suspend fun releaseHistory(offset: Int = 0, limit: Int = 10): ReleaseHistoryPage {
        val root = api.objectRequest("/api/releases?offset=$offset&limit=$limit")
        return ReleaseHistoryPage(
            root.optJSONArray("items")?.let { array ->
                List(array.length()) { index -> array.getJSONObject(index).toAppRelease() }
            }.orEmpty(),
            root.optBooleanCompat("has_more")
        )
    }

    /**
     * The login reply body is ignored. Success is confirmed by loading the profile through me(),
     * which also refreshes the cached me entry. Any failure of the POST aborts before me() runs.
     */
    suspend fun login(email: String, password: String): User {
        api.objectRequest("/api/auth/login", "POST", JSONObject().put("email", email).put("password", password))
        return me()
    }

    /**
     * Same sequence as login: the POST must succeed, and then me() supplies the returned user.
     */
    suspend fun register(name: String, email: String, password: String): User {
        api.objectRequest("/api/auth/register", "POST", JSONObject().put("name", name).put("email", email).put("password", password))
        return me()
    }

    /**
     * Returns the server's message, or the fixed fallback text when the reply has none.
     */
    suspend fun requestEmailLoginCode(email: String): String {
        val root = api.objectRequest("/api/auth/email-code/request", "POST", JSONObject().put("email", email))
        return root.optString("message", "Если адрес доступен для входа, код уже отправлен")
    }

    /**
     * A blank name leaves the name key out of the payload entirely, so only email and code are
     * sent.
     */
    suspend fun verifyEmailLoginCode(email: String, code: String, name: String): User {
        val payload = JSONObject().put("email", email).put("code", code)
        if (name.isNotBlank()) payload.put("name", name)
        api.objectRequest("/api/auth/email-code/verify", "POST", payload)
        return me()
    }

    suspend fun requestPasswordReset(email: String): String {
        val root = api.objectRequest("/api/auth/password/forgot", "POST", JSONObject().put("email", email))
        return root.optString("message", "Если аккаунт существует, письмо будет отправлено")
    }

    suspend fun requestEmailVerification(): String {
        val root = api.objectRequest("/api/auth/email/verification/request", "POST", JSONObject())
        return root.optString("message", "Письмо отправлено")
    }

    private data class PendingWrite(
        val id: String,
        val type: WriteType,
        val url: String,
        val payloadJson: String,
        val localProgressKey: String?,
        val previousProgressJson: String?,
        val localSessionId: String?,
        val createdAt: String
    )

    private data class PendingWriteResult(
        val attempted: Boolean,
        val synced: Boolean
    )

    /**
     * Runs inside with(api) so objectRequest resolves on the client. Missing identities or
     * sessions arrays become empty lists. Each session must carry an integer id, because getInt
     * throws JSONException otherwise, while its other fields fall back to defaults such as the
     * fixed device name text and platform app.
     */
    suspend fun accountSecurity(): AccountSecurity = with(api) {
        val json = objectRequest("/api/account/security")
        val identitiesJson = json.optJSONArray("identities")
        val identities = if (identitiesJson != null) {
            MutableList(identitiesJson.length()) { index ->
                val item = identitiesJson.getJSONObject(index)
                AuthIdentity(
                    provider = item.optString("provider"),
                    label = item.optString("label"),
                    verified = item.optBoolean("verified"),
                    lastUsedAt = item.optNullableString("last_used_at")
                )
            }
        } else {
            emptyList()
        }
        val sessionsJson = json.optJSONArray("sessions")
        val sessions = if (sessionsJson != null) {
            MutableList(sessionsJson.length()) { index ->
                val item = sessionsJson.getJSONObject(index)
                AccountSession(
                    id = item.getInt("id"),
                    current = item.optBoolean("current"),
                    deviceName = item.optString(
                        "device_name",
                        "Устройство родителя"
                    ),
                    platform = item.optString("platform", "app"),
                    createdAt = item.optString("created_at"),
                    lastSeenAt = item.optString("last_seen_at"),
                    expiresAt = item.optString("expires_at")
                )
            }
        } else {
            emptyList()
        }
        AccountSecurity(identities = identities, sessions = sessions)
    }

    suspend fun revokeAccountSession(sessionId: Int) {
        api.objectRequest("/api/account/sessions/$sessionId", "DELETE")
    }

    /**
     * Returns the revoked count from the reply, or 0 when the field is absent.
     */
    suspend fun revokeOtherAccountSessions(): Int = with(api) {
        val json = objectRequest(
            "/api/account/sessions/revoke-others",
            "POST",
            JSONObject()
        )
        json.optInt("revoked")
    }

    /**
     * Redeems the invitation code for this device, always sending platform android with the given
     * device key, then returns the profile from me().
     */
    suspend fun connectChild(
        code: String,
        deviceName: String,
        deviceKey: String
    ): User {
        api.objectRequest(
            "/api/invitations/redeem",
            "POST",
            JSONObject()
                .put("code", code)
                .put("device_name", deviceName)
                .put("platform", "android")
                .put("device_key", deviceKey)
        )
        return me()
    }

    /**
     * The profile text is written to the cache before conversion, so a reply that fails toUser
     * still replaces the cached copy. Offline with no cache entry or no store, the original
     * failure is rethrown.
     */
    suspend fun me(): User =
        try {
            api.objectRequest("/api/me")
                .also { offlineStore?.cache("me", it.toString()) }
                .toUser()
        } catch (failure: Exception) {
            // Fall back to the cached profile only when the network is unreachable
            if (!failure.isOfflineFailure()) throw failure
            offlineStore?.cached("me")
                ?.let { JSONObject(it).toUser() }
                ?: throw failure
        }

    suspend fun children(user: User): List<Child> {
        return try {
            // A child account gets its single record wrapped into a one-element array. The cache
            // therefore holds the same array shape for both roles, and the fallback below can
            // parse either.
            val items = (if (user.role == "child") {
                JSONArray().put(api.objectRequest("/api/children/me"))
            } else {
                api.arrayRequest("/api/children")
            }).also { offlineStore?.cache("children", it.toString()) }
            MutableList(items.length()) { index -> items.getJSONObject(index).toChild() }
        } catch (failure: Exception) {
            if (!failure.isOfflineFailure()) throw failure
            // The cache stores the array text, so offline a child still gets a list with its own
            // single entry.
            offlineStore?.cached("children")
                ?.let { cached ->
                    val items = JSONArray(cached)
                    MutableList(items.length()) { index ->
                        items.getJSONObject(index).toChild()
                    }
                }
                ?: throw failure
        }
    }

    /**
     * Nothing is cached; the reply is converted by toInvitation into code, expiry, child and QR
     * cells.
     */
    suspend fun createChild(name: String): Invitation {
        val json = api.objectRequest(
            "/api/invitations",
            "POST",
            JSONObject().put("child_name", name)
        )
        return json.toInvitation()
    }

    suspend fun renewInvitation(childId: Int): Invitation {
        val json = api.objectRequest(
            "/api/children/$childId/invitations",
            "POST",
            JSONObject()
        )
        return json.toInvitation()
    }

    /**
     * Sends the typed child name as confirmation_name together with the password. The result is
     * the reply message, or the fixed default when the reply omits it.
     */
    suspend fun resetChildLearning(
        childId: Int,
        childName: String,
        password: String
    ): String {
        val json = api.objectRequest(
            "/api/children/$childId/reset-learning",
            "POST",
            JSONObject()
                .put("confirmation_name", childName)
                .put("password", password)
        )
        return json.optString("message", "Обучение начато заново")
    }

    /**
     * Served through cachedObject under key dashboard:<childId>. The reply must contain a focus
     * object, since getJSONObject throws when it is missing, whereas the two counters default to
     * 0.
     */
    suspend fun dashboard(childId: Int): DashboardFocus {
        val json = cachedObject("dashboard:$childId") { api.objectRequest("/api/dashboard?child_id=$childId") }
        val focus = json.getJSONObject("focus")
        return DashboardFocus(focus.optString("kind"), focus.optString("title"), focus.optString("body"), json.optInt("error_count"), json.optInt("unread_notifications"))
    }

    /**
     * Cached under the single key devices, so the list is not split per child.
     */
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

    /**
     * Same network-then-cache pattern as cachedArray, written inline, with key topics:<childId>.
     * Non-offline failures are rethrown, and so is an offline failure with nothing cached.
     */
    suspend fun topics(childId: Int): List<Topic> {
        return try {
            val json = api.arrayRequest("/api/topics?child_id=$childId")
            offlineStore?.cache("topics:$childId", json.toString())
            (0 until json.length()).map { index -> json.getJSONObject(index).toTopic() }
        } catch (exception: Exception) {
            if (!exception.isOfflineFailure()) throw exception
            val cached = offlineStore?.cached("topics:$childId") ?: throw exception
            val json = JSONArray(cached)
            (0 until json.length()).map { index -> json.getJSONObject(index).toTopic() }
        }
    }

    /** Включает и неактивные темы. */
    suspend fun allTopics(childId: Int): List<Topic> {
        // Uses a key separate from topics(), so the two lists are cached independently and one
        // never overwrites the other.
        val json = cachedArray("all_topics:$childId") { api.arrayRequest("/api/topics?child_id=$childId&include_inactive=true") }
        return (0 until json.length()).map { index -> json.getJSONObject(index).toTopic() }
    }

    /**
     * operations must not be empty, because operations.first() throws NoSuchElementException; that
     * first entry is also sent as the single operation field. Difficulty is always 1, and each
     * numeric bound is sent only when non-null.
     */
    suspend fun createTopic(childId: Int, title: String, description: String, taskType: String, operations: List<String>, minValue: Int?, maxValue: Int?, maxResult: Int?): Topic {
        val body = JSONObject()
            .put("title", title)
            .put("description", description)
            .put("task_type", taskType)
            .put("operation", operations.first())
            .put("operations", JSONArray(operations))
            .put("difficulty", 1)
            .put("child_id", childId)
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
            // Pending edits form one JSON object per child that maps topic id to the enabled flag.
            // A second offline change to the same topic overwrites the first, so
            // synchronizeOfflineData replays only the latest value.
            val pending = offlineStore?.cached(key)?.let(::JSONObject) ?: JSONObject()
            offlineStore?.cache(key, pending.put(topicId.toString(), enabled).toString())
        }
    }

    /**
     * topic_id is left out of the body for a general training.
     */
    suspend fun startTraining(childId: Int, topicId: Int?): Training {
        val body = JSONObject().put("child_id", childId).apply {
            if (topicId != null) put("topic_id", topicId)
        }
        return try {
            api.objectRequest("/api/trainings", "POST", body).toTraining()
        } catch (error: Exception) {
            // Only a general training can be started from the preloaded offline packs
            if (!error.isOfflineFailure() || topicId != null) throw error
            // beginTraining returns a pack JSON that toOfflineTraining turns into a Training. A
            // null pack, or no store at all, ends in the IllegalStateException below.
            offlineStore?.beginTraining(childId)?.toOfflineTraining()?.let { return it }
            throw IllegalStateException("Нет загруженных тренировок. Подключитесь к интернету один раз.")
        }
    }
    /**
     * A reply with active false is not taken as final: a locally started pack, if one exists, is
     * still returned, so an offline training outlives a server reply without it.
     */
    suspend fun activeTraining(childId: Int): Training? {
        return try {
            val response = api.objectRequest("/api/trainings/active?child_id=$childId")
            if (response.optBoolean("active")) response.toTraining() else {
                offlineStore?.activeTraining()?.toOfflineTraining()
            }
        } catch (error: Exception) {
            if (!error.isOfflineFailure()) throw error
            offlineStore?.activeTraining()?.toOfflineTraining()
        }
    }
    /**
     * When a local pack exists, the status change is written to it and the server is not called.
     * toOfflineTraining returns a non-null Training, so the let always returns from the method.
     * Only trainings without a pack reach the pause endpoint.
     */
    suspend fun pauseTraining(trainingId: Int): Training {
        offlineStore?.pack(trainingId)?.let { pack ->
            offlineStore.updatePack(
                trainingId,
                pack.put("local_status", "paused")
            )
            pack.toOfflineTraining()?.let { return@pauseTraining it }
        }
        return api.objectRequest("/api/trainings/$trainingId/pause", "POST", JSONObject()).toTraining()
    }
    /**
     * Mirror of pauseTraining. A local pack is set back to active and returned without a network
     * call.
     */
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
    /**
     * For a local pack the result is queued through finishTraining at most once, guarded by the
     * local_queued flag, so repeated stop calls do not enqueue it twice.
     */
    suspend fun stopTraining(training: Training, childId: Int, reason: String?): Training? {
        val pack = offlineStore?.pack(training.id)
        if (pack != null) {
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
            if (!error.isOfflineFailure()) throw error
            // Remember the stop so it can be sent once the connection is back
            val key = "pending_training_stops:$childId"
            // Stops are kept per child as a JSON object mapping training id to reason, which
            // synchronizeOfflineData posts and then deletes.
            val cached = offlineStore?.cached(key)
            val pending = if (offlineStore != null && cached != null) JSONObject(cached) else JSONObject()
            offlineStore?.cache(key, pending.put(training.id.toString(), reason).toString())
            // The caller gets a locally stopped copy of its own Training, without any summary
            // figures.
            return training.copy(status = "stopped", finished = true)
        }
        // Missing summary numbers become 0, and finished is set to true whatever status the reply
        // carries.
        val summary = response.optJSONObject("summary")
        return response.toTraining().copy(
            finished = true,
            resultPercent = summary?.optInt("result_percent") ?: 0,
            correctCount = summary?.optInt("correct_count") ?: 0,
            errorCount = summary?.optInt("error_count") ?: 0,
            starsAwarded = summary?.optInt("stars_awarded") ?: 0
        )
    }
    /**
     * A local pack takes the whole answer offline through answerOffline. Online, a null taskId or
     * answer is left out of the body. When the reply has no status, it defaults to finished or
     * feedback from the finished flag, and taskCount prefers the summary's task_count.
     */
    suspend fun answer(trainingId: Int, taskId: Int?, answer: Int?, timedOut: Boolean = false): Training {
        offlineStore?.pack(trainingId)?.let { pack ->
            return answerOffline(pack, taskId, answer, timedOut)
        }
        val body = JSONObject().put("timed_out", timedOut).apply {
            if (taskId != null) put("task_id", taskId)
            if (answer != null) put("answer", answer)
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
    /**
     * For a finished pack only the feedback is cleared. Otherwise the pack moves to the next task:
     * local_index rises by one (3 becomes 4), status returns to active and the feedback is
     * dropped. The third updatePack argument is completed for a finished pack and active
     * otherwise.
     */
    suspend fun continueTraining(trainingId: Int): Training? {
        offlineStore?.pack(trainingId)?.let { pack ->
            val finished = pack.optString("local_status") == "finished"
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

    suspend fun requestTrainingHelp(trainingId: Int, advance: Boolean = false): Training {
        // Offline packs get their hint locally; the level grows up to 3 and level 3 reveals the answer
        offlineStore?.pack(trainingId)?.let { pack ->
            val next = if (advance) (pack.optInt("local_help_level", 1) + 1).coerceAtMost(3) else 1
            // The level computed just above reads local_help_level with default 1, so with no key
            // an advance goes to 2. After answerOffline resets the level to 0, an advance gives 1,
            // and a request without advance restarts at 1. Example: level 2 advanced gives min(3,
            // 3) = 3.
            val task = pack.currentOfflineTask()
            val correct = task.optInt("correct_answer")
            // Only level 3 shows the stored correct answer. toOfflineTraining marks levels 2 and
            // above as starAvailable false, matching the star rule in answerOffline.
            val text = when (next) {
                1 -> "Прочитай пример ещё раз и определи действия. Считай аккуратно, слева направо."
                2 -> "Раздели пример на небольшие шаги и запиши промежуточный результат."
                else -> "Проверь себя: правильный ответ — $correct. Разбери шаги и попробуй похожий пример самостоятельно."
            }
            // Setting status help together with local_help_text is what makes toOfflineTraining
            // attach a TrainingHelp; closeTrainingHelp removes the text again.
            pack.put("local_status", "help").put("local_help_level", next).put("local_help_text", text)
            offlineStore.updatePack(trainingId, pack)
            return pack.toOfflineTraining() ?: api.objectRequest("/api/trainings/$trainingId/help", "POST", JSONObject().put("advance", advance)).toTraining()
        }
        return api.objectRequest("/api/trainings/$trainingId/help", "POST", JSONObject().put("advance", advance)).toTraining()
    }

    /**
     * Removing local_help_text drops the help from the rebuilt Training. local_help_level is kept,
     * so a later advance continues from it.
     */
    suspend fun closeTrainingHelp(trainingId: Int): Training {
        offlineStore?.pack(trainingId)?.let { pack ->
            pack.put("local_status", "active").remove("local_help_text")
            offlineStore.updatePack(trainingId, pack)
            return pack.toOfflineTraining() ?: api.objectRequest("/api/trainings/$trainingId/help/close", "POST", JSONObject()).toTraining()
        }
        return api.objectRequest("/api/trainings/$trainingId/help/close", "POST", JSONObject()).toTraining()
    }

    /**
     * The store replaces the child's ready packs with the reply. Without a store the request still
     * runs and its reply is discarded.
     */
    suspend fun refreshOfflinePacks(childId: Int) {
        val response = api.objectRequest("/api/offline/packs?child_id=$childId")
        offlineStore?.replaceReadyPacks(childId, response)
    }

    /**
     * Replays queued work in a fixed order: training stops, then settings, then topic switches,
     * then the event batch, then an optional pack refresh. Each pending key is deleted only after
     * all of its requests succeed. An exception therefore leaves the key in place, and all its
     * entries are sent again on the next run.
     */
    suspend fun synchronizeOfflineData(childId: Int, refreshPacks: Boolean = true) {
        offlineStore?.cached("pending_training_stops:$childId")?.let { raw ->
            val stops = JSONObject(raw)
            stops.keys().asSequence().toList().forEach { id ->
                api.objectRequest("/api/trainings/$id/stop", "POST", JSONObject().put("reason", stops.getString(id)))
            }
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
        // Without a store, or when pendingBatch returns null, the method ends here and the pack
        // refresh is skipped as well.
        val store = offlineStore ?: return
        val batch = store.pendingBatch() ?: return
        // A missing or empty events array skips the upload but still allows the refresh below.
        if ((batch.optJSONArray("events")?.length() ?: 0) > 0) {
            val result = api.objectRequest("/api/offline/events/batch", "POST", batch)
            store.acceptResults(result)
        }
        if (refreshPacks) refreshOfflinePacks(childId)
    }

    /**
     * Without a store every count is 0 and the last sync time is empty. The offline flag is only
     * echoed from the argument.
     */
    fun offlineSyncStatus(offline: Boolean = false): OfflineSyncStatus = OfflineSyncStatus(
        offline,
        offlineStore?.pendingCount() ?: 0,
        offlineStore?.readyCount() ?: 0,
        offlineStore?.lastSyncedAt().orEmpty(),
        offlineStore?.dataSizeBytes() ?: 0L,
    )

    /**
     * True while an offline settings edit waits for upload.
     */
    fun settingsPending(childId: Int) = offlineStore?.cached("pending_settings:$childId") != null

    fun clearDownloadedTrainings() { offlineStore?.clearReadyPacks() }
    fun isOfflineTraining(trainingId: Int) = offlineStore?.pack(trainingId) != null
    /**
     * Any failure of the health request, of whatever kind, yields false.
     */
    suspend fun serverReachable(): Boolean = runCatching { api.objectRequest("/health") }.isSuccess

    /**
     * Records the answer in the pack instead of sending it. A taskId that differs from the current
     * pack task fails the check with IllegalStateException, while a null taskId skips the
     * comparison. A timed-out answer never counts as correct.
     */
    private fun answerOffline(pack: JSONObject, taskId: Int?, answer: Int?, timedOut: Boolean): Training {
        val task = pack.currentOfflineTask()
        if (taskId != null) {
            check(taskId == task.getInt("id")) { "Набор заданий изменился" }
        }
        val correct = !timedOut && answer == task.getInt("correct_answer")
        val helpLevel = pack.optInt("local_help_level")
        // The answers array is created on first use and attached to the pack, so later calls
        // append to the same array. Elapsed time is recorded as 0.
        val answers = pack.optJSONArray("local_answers") ?: JSONArray().also { pack.put("local_answers", it) }
        answers.put(
            JSONObject().put("task_id", task.getInt("id")).put("answer", answer).put("elapsed_seconds", 0)
                .put("timed_out", timedOut).put("help_level", helpLevel)
        )
        // The index is not advanced here; continueTraining does that. With task_count 10 and
        // local_index 9, 9 + 1 >= 10, so the last answer finishes the training.
        val finished = pack.optInt("local_index") + 1 >= pack.getInt("task_count")
        // A correct answer earns stars only when less than two help levels were opened.
        val answerStars = when {
            // With stars_per_correct 2 and stars_per_wrong 1: a correct answer at help level 0 or
            // 1 adds 2, a correct answer at level 2 or 3 adds 0, and a wrong answer subtracts 1.
            // On the finishing answer, stars_per_training is added on top.
            correct && helpLevel < 2 -> pack.optInt("stars_per_correct")
            !correct -> -pack.optInt("stars_per_wrong")
            else -> 0
        }
        val trainingStars = if (finished) pack.optInt("stars_per_training") else 0
        // The running total lives in local_stars_delta, which toOfflineTraining reports as
        // starsAwarded. The help level is reset to 0 for the next task.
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
        // The finished pack is handed to finishTraining once, guarded by local_queued. Every other
        // answer only rewrites the pack.
        if (finished && !pack.optBoolean("local_queued")) {
            pack.put("local_queued", true)
            offlineStore?.finishTraining(pack, "finished")
        } else {
            offlineStore?.updatePack(pack.getInt("id"), pack)
        }
        return pack.toOfflineTraining()
    }

    /**
     * Cached per child and period, so each period keeps its own offline copy. Missing session or
     * help-topic lists become empty.
     */
    suspend fun statistics(childId: Int, period: String): Statistics {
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

    /**
     * The query limits the list to 20 entries, and the list is cached under errors:<childId>.
     */
    suspend fun errors(childId: Int): List<ErrorAttempt> {
        val array = cachedArray("errors:$childId") {
            api.arrayRequest("/api/errors?child_id=$childId&limit=20")
        }
        return (0 until array.length()).map { array.getJSONObject(it).toErrorAttempt() }
    }

    /**
     * Not cached. summary and month are required, because getJSONObject and getString throw when
     * they are absent. The timezone defaults to UTC and the daily goal to 10.
     */
    suspend fun activityCalendar(childId: Int, month: String): ActivityCalendar {
        val json = api.objectRequest("/api/activity/calendar?child_id=$childId&month=$month")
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

    /**
     * requireNotNull throws IllegalArgumentException when the reply has no summary. The session is
     * built with the reply's topic title, or the default text, instead of the summary's own topic
     * key.
     */
    suspend fun trainingDetails(trainingId: Int): TrainingDetails {
        val body = api.objectRequest("/api/trainings/$trainingId")
        val summary = requireNotNull(body.optJSONObject("summary"))
        val topicTitle = body.optString("topic", "Тренировка")
        return TrainingDetails(
            summary.toTrainingSession(topicTitle),
            body.optJSONArray("tasks")
                ?.let { array ->
                    (0 until array.length()).map { index ->
                        val task = array.getJSONObject(index)
                        // A task counts as correct only when is_correct reads as the integer 1.
                        // answer and correct_answer stay null when they are missing or JSON null.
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

    /**
     * Asks the server for at most 30 errors; training_id is added only when one is given.
     */
    suspend fun repeatErrors(childId: Int, trainingId: Int? = null): Training {
        val requestBody = JSONObject()
            .put("child_id", childId)
            .put("limit", 30)
        trainingId?.let { requestBody.put("training_id", it) }

        val body = api.objectRequest(
            "/api/trainings/repeat-errors",
            "POST",
            requestBody
        )
        return body.toTraining()
    }

    suspend fun rewards(childId: Int): List<Reward> {
        val array = cachedArray("rewards:$childId") {
            api.arrayRequest("/api/rewards?child_id=$childId")
        }
        return (0 until array.length()).map { array.getJSONObject(it).toReward() }
    }

    /**
     * Each period is cached under its own key, so the history for all and for another period do
     * not overwrite each other.
     */
    suspend fun rewardHistory(childId: Int, period: String = "all"): List<Reward> {
        val array = cachedArray("reward_history:$childId:$period") {
            api.arrayRequest("/api/rewards/history?child_id=$childId&period=$period")
        }
        return (0 until array.length()).map { array.getJSONObject(it).toReward() }
    }

    /**
     * The balance defaults to 0, and a missing transactions array becomes an empty list.
     */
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

    /**
     * Child ids go out as a JSON array in set iteration order. The response array is not read.
     */
    suspend fun createRewards(
        childIds: Set<Int>,
        title: String,
        conditionType: String,
        targetValue: Int,
        costStars: Int,
        hidden: Boolean
    ) {
        val children = JSONArray()
        childIds.forEach { children.put(it) }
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

    /**
     * The rejection always carries the same fixed note text.
     */
    suspend fun rejectReward(rewardId: Int) {
        api.objectRequest(
            "/api/rewards/$rewardId/reject",
            method = "POST",
            body = JSONObject()
                .put("note", "Родитель пока не подтвердил награду.")
        )
    }

    suspend fun notifications(): List<AppNotification> {
        val array = cachedArray("notifications") { api.arrayRequest("/api/notifications") }
        return (0 until array.length()).map { array.getJSONObject(it).toAppNotification() }
    }

    suspend fun markNotificationRead(notificationId: Int) {
        api.objectRequest("/api/notifications/$notificationId/read", method = "POST", body = JSONObject())
    }

    /**
     * Without a child id no query string is added.
     */
    suspend fun homework(childId: Int? = null): List<HomeworkSubmission> {
        val suffix = childId?.let { "?child_id=$it" }.orEmpty()
        val array = api.arrayRequest("/api/homework$suffix")
        return (0 until array.length()).map { array.getJSONObject(it).toHomework() }
    }

    suspend fun homeworkDetails(homeworkId: Int): HomeworkSubmission =
        api.objectRequest("/api/homework/$homeworkId").toHomework()

    /**
     * A blank comment becomes null, and org.json put with a null value removes the key. A blank
     * comment or a null childId is therefore left out of the body rather than sent as null.
     */
    suspend fun createHomework(subject: String, comment: String, childId: Int? = null): HomeworkSubmission {
        return (
            api.objectRequest(
                "/api/homework",
                method = "POST",
                body = JSONObject()
                    .put("subject", subject)
                    .put("comment", comment.takeIf { !it.isNullOrBlank() })
                    .put("child_id", childId)
            )
        ).toHomework()
    }

    /**
     * position goes into the query as sort_order and, plus one, into the file name, so position 0
     * is sent as page-1.jpg. The bytes are always labelled image/jpeg.
     */
    suspend fun uploadHomeworkPage(homeworkId: Int, position: Int, bytes: ByteArray): HomeworkPage {
        return (
            api.rawObjectRequest(
                path = "/api/homework/$homeworkId/pages?sort_order=$position",
                data = bytes,
                mediaType = "image/jpeg",
                headers = mapOf("X-File-Name" to "page-${position + 1}.jpg")
            )
        ).toHomeworkPage()
    }

    suspend fun submitHomework(homeworkId: Int): HomeworkSubmission =
        api.objectRequest("/api/homework/$homeworkId/submit", method = "POST", body = JSONObject()).toHomework()

    /**
     * Blank text fields and a null verdict or grade are dropped from the body by org.json, so only
     * the fields that were filled in are sent.
     */
    suspend fun homeworkParentAction(
        homeworkId: Int,
        action: String,
        comment: String = "",
        verdict: String? = null,
        grade: String? = null,
        errors: String = "",
        recommendations: String = ""
    ): HomeworkSubmission = (
        api.objectRequest(
            "/api/homework/$homeworkId/parent-action",
            method = "POST",
            body = JSONObject()
                .put("action", action)
                .put("comment", comment.takeIf { !it.isNullOrBlank() })
                .put("verdict", verdict)
                .put("grade", grade)
                .put("errors", errors.takeIf { !it.isNullOrBlank() })
                .put("recommendations", recommendations.takeIf { !it.isNullOrBlank() })
        )
    ).toHomework()

    /**
     * A null isCorrect or a blank answer is left out of the body.
     */
    suspend fun reviewHomeworkTask(
        homeworkId: Int,
        taskNumber: Int,
        childAnswer: String?,
        isCorrect: Boolean? = null
    ): HomeworkSubmission {
        return (
            api.objectRequest(
                "/api/homework/$homeworkId/tasks/$taskNumber/review",
                method = "POST",
                body = JSONObject()
                    .put("child_answer", childAnswer.takeIf { !it.isNullOrBlank() })
                    .put("is_correct", isCorrect)
            )
        ).toHomework()
    }

    /**
     * Fetches the page from the URL the server supplied in content_url.
     */
    suspend fun homeworkPageBytes(page: HomeworkPage): ByteArray =
        api.bytesRequest(page.contentUrl)

    suspend fun pushPreferences(): PushPreferences = (
        api.objectRequest("/api/push/installation")
    ).toPushPreferences()

    suspend fun registerPushInstallation(
        installationId: String,
        categories: Set<String>,
        enabled: Boolean,
    ): PushPreferences {
        // Categories are sorted before sending, so the same set always produces the same array
        // order.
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
            // Every successful read refreshes the settings:<childId> cache used by the offline
            // branch below.
            api.objectRequest("/api/children/$childId/settings").also {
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

    /**
     * All settings are sent on every save, and schedule days go out sorted. The keys match those
     * read by toChildSettings, which lets the offline branch below turn the same body back into
     * settings.
     */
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
            // A saved edit replaces one queued offline before it, which is dropped.
            offlineStore?.removeCache("pending_settings:$childId")
            // A second request re-reads the saved settings, which also refreshes the cached copy.
            // If that read fails offline, it answers from the cache.
            settings(childId)
        } catch (error: Exception) {
            if (!error.isOfflineFailure()) throw error
            // Offline: keep the edit as pending and report it back as the current settings.
            offlineStore?.cache("pending_settings:$childId", body.toString())
            body.toChildSettings()
        }
    }

    /**
     * Network first: a successful reply overwrites the key's cached text. An offline failure is
     * answered from that text; any other failure, or a missing cache entry, rethrows the original
     * exception.
     */
    private suspend fun cachedObject(
        key: String,
        request: suspend () -> JSONObject,
    ): JSONObject = try {
        request().also { offlineStore?.cache(key, it.toString()) }
    } catch (error: Exception) {
        if (!error.isOfflineFailure()) throw error
        offlineStore?.cached(key)?.let(::JSONObject) ?: throw error
    }

    /**
     * Array counterpart of cachedObject, with the same rules for caching and rethrowing.
     */
    private suspend fun cachedArray(
        key: String,
        request: suspend () -> JSONArray,
    ): JSONArray = try {
        request().also { offlineStore?.cache(key, it.toString()) }
    } catch (error: Exception) {
        if (!error.isOfflineFailure()) throw error
        offlineStore?.cached(key)?.let(::JSONArray) ?: throw error
    }

    /**
     * Refuses to log out while offline work is queued, because clearAll below would discard it.
     */
    suspend fun logout() {
        if ((offlineStore?.pendingCount() ?: 0) > 0) {
            throw IllegalStateException("Сначала подключите интернет и синхронизируйте сохранённые данные")
        }
        // Failing to unregister push notifications must not block logout.
        runCatching { deletePushInstallation() }
        // A 401 reply is accepted and logout continues. Any other failure stops the method before
        // local data and the session are cleared.
        try {
            api.objectRequest("/api/auth/logout", "POST", JSONObject())
        } catch (error: ApiException) {
            if (error.status != 401) throw error
        }
        // Local data is cleared before the session, and only after the server call has succeeded
        // or returned 401.
        offlineStore?.clearAll()
        api.clearSession()
    }
}

/**
 * No selected uri means there is nothing to upload, so the result is null.
 */
private fun AttachmentDraft.toUpload(): AttachmentUpload? = uri?.let { selected ->
    AttachmentUpload(
        name = name,
        contentType = contentType,
        uri = selected
    )
}

/**
 * Alias for optNullableString with its empty-string default.
 */
private fun JSONObject.nullableString(name: String): String? =
    optNullableString(name)

/**
 * id and role are required, and getInt or getString throws JSONException when they are missing.
 * display_name falls back to name, emailVerified defaults to true, and a missing subscription
 * object gives plan none and status required.
 */
internal fun JSONObject.toUser() = User(
    id = getInt("id"),
    displayName = optString("display_name", optString("name")),
    role = getString("role"),
    email = optNullableString("email"),
    emailVerified = optBoolean("email_verified", true),
    childLimit = optInt("child_limit"),
    subscriptionPlan = optJSONObject("subscription")?.optString("plan", "none") ?: "none",
    subscriptionStatus = optJSONObject("subscription")?.optString("status", "required") ?: "required"
)

/**
 * id is required, and level defaults to 1.
 */
internal fun JSONObject.toChild() = Child(
    id = getInt("id"),
    displayName = optString("display_name", optString("name")),
    level = optInt("level", 1),
    stars = optInt("stars"),
    connectedDevices = optInt("connected_devices")
)

/**
 * Defaults apply key by key, so a partial object such as a pending edit still yields full
 * settings. Without schedule_days, every day from 1 to 7 is selected.
 */
internal fun JSONObject.toChildSettings() = ChildSettings(
    taskCount = optInt("task_count", 10),
    difficulty = optInt("difficulty", 1),
    timeMode = optString("time_mode", "per_task"),
    timePerTaskSeconds = optInt("time_per_task_seconds", 30),
    totalTrainingTimeSeconds = optInt("total_training_time_seconds", 600),
    autoDifficulty = optBoolean("auto_difficulty_enabled", true),
    starsPerCorrect = optInt("stars_per_correct", 1),
    starsPerWrong = optInt("stars_per_wrong", 0),
    starsPerTraining = optInt("stars_per_training", 0),
    scheduleEnabled = optBoolean("schedule_enabled", false),
    scheduleTime = optString("schedule_time", "18:00"),
    scheduleDays = optJSONArray("schedule_days")?.let { days ->
        List(days.length()) { days.getInt(it) }.toSet()
    } ?: (1..7).toSet(),
    scheduleTimezone = optString("schedule_timezone", "UTC"),
    scheduleAdvanceEnabled = optBoolean("schedule_advance_enabled", true),
    scheduleAdvanceMinutes = optInt("schedule_advance_minutes", 15),
    trainingHelpEnabled = optBoolean("training_help_enabled", true)
)

/**
 * When a child object exists, its display_name (or an empty string) becomes the name. Without one,
 * childName is empty and childId is 0. qr_matrix cells equal to 1 become true.
 */
internal fun JSONObject.toInvitation() = Invitation(
    code = getString("code"),
    expiresAt = optString("expires_at"),
    childId = optJSONObject("child")?.optInt("id") ?: 0,
    childName = optJSONObject("child")?.optString("display_name") ?: optJSONObject("child")?.optString("name")
        .orEmpty(),
    qrMatrix = optJSONArray("qr_matrix")?.toBooleanMatrix().orEmpty()
)

/**
 * The operations array takes precedence over the single operation field: operations [subtraction,
 * addition] with operation addition yields subtraction as the primary one. A missing or empty
 * array falls back to the operation field, which itself defaults to addition.
 */
internal fun JSONObject.toTopic(): Topic {
    val primaryOperation = optString("operation", "addition")
    val operations = optJSONArray("operations")?.let { values ->
        List(values.length()) { index -> values.getString(index) }
    }.orEmpty().ifEmpty { listOf(primaryOperation) }
    // enabledForChild falls back to is_active when enabled_for_child is absent. A topic counts as
    // personal whenever owner_id is present and not null.
    return Topic(
        id = getInt("id"),
        title = getString("title"),
        description = optString("description"),
        operation = operations.first(),
        operations = operations,
        taskType = optString("task_type", "example"),
        active = optBooleanCompat("is_active", true),
        enabledForChild = optBooleanCompat("enabled_for_child", optBooleanCompat("is_active", true)),
        personal = !isNull("owner_id"),
        minValue = optIntOrNull("min_value"),
        maxValue = optIntOrNull("max_value"),
        maxResult = optIntOrNull("max_result"),
        fixedOperand = optIntOrNull("fixed_operand"),
        example = optString("example"),
        difficulty = optInt("difficulty", 1)
    )
}

/**
 * id, position and question are required; total defaults to 1.
 */
internal fun JSONObject.toTask() = LearningTask(
    id = getInt("id"),
    position = getInt("position"),
    total = optInt("total", 1),
    question = getString("question")
)

/**
 * local_index is clamped into 0..task_count-1, so a pack past its last task still shows the last
 * one. With task_count 0 the range is empty and coerceIn throws IllegalArgumentException.
 */
internal fun JSONObject.currentOfflineTask(): JSONObject {
    val tasks = getJSONArray("tasks")
    val localIndex = optInt("local_index").coerceIn(0, getInt("task_count") - 1)
    return tasks.getJSONObject(localIndex)
}

/**
 * Rebuilds the screen model from the pack alone, recomputing the score from local_answers on each
 * call rather than storing it.
 */
internal fun JSONObject.toOfflineTraining(): Training {
    val status = optString("local_status", "active")
    val finished = status in setOf("finished", "stopped")
    // A finished or stopped pack has no current task.
    val currentTask = if (finished) null else currentOfflineTask().toTask()
    val feedback = optJSONObject("local_feedback")?.toTrainingFeedback()
    // Help appears only while local_help_text is non-blank. Star availability uses the same
    // below-2 rule as answerOffline.
    val help = optString("local_help_text").takeIf { it.isNotBlank() }?.let { text ->
        val level = optInt("local_help_level", 1)
        TrainingHelp(
            level = level,
            text = text,
            hasNext = level < 3,
            starAvailable = level < 2
        )
    }
    val answers = optJSONArray("local_answers")
    val answered = answers?.length() ?: 0
    // An answer counts as correct when it was not timed out and matches the stored task's correct answer.
    val correct = answers?.let { local ->
        List(local.length()) { index -> local.getJSONObject(index) }
            .count { answer ->
                val task = getJSONArray("tasks").let { tasks ->
                    List(tasks.length()) { tasks.getJSONObject(it) }
                }.firstOrNull { it.getInt("id") == answer.getInt("task_id") }
                val correctAnswer = task?.getInt("correct_answer")
                // An answer stored as null has no answer key, so the Int.MIN_VALUE default keeps
                // it from matching. An answer whose task id is absent from tasks counts as wrong.
                !answer.optBoolean("timed_out") && correctAnswer == answer.optInt("answer", Int.MIN_VALUE)
            }
    } ?: 0
    // The score uses integer division: 7 correct of 9 answered gives 700 / 9 = 77 percent, and no
    // answers give 0.
    return Training(
        id = getInt("id"),
        taskCount = getInt("task_count"),
        task = currentTask,
        topicTitle = optString("topic_title", "Смешанная тренировка"),
        answeredCount = answered,
        startedAt = optString("local_started_at"),
        status = status,
        finished = finished,
        resultPercent = if (answered == 0) 0 else correct * 100 / answered,
        correctCount = correct,
        errorCount = answered - correct,
        starsAwarded = optInt("local_stars_delta"),
        timeMode = optString("time_mode", "none"),
        timePerTaskSeconds = optInt("time_per_task_seconds", 30),
        feedback = feedback,
        help = help,
        helpEnabled = optBoolean("help_enabled", true)
    )
}

/**
 * Server errors of 500 and above count as offline too, so they also trigger the cached fallbacks;
 * a 4xx ApiException does not. Only the direct cause is checked for IOException.
 */
internal fun Exception.isOfflineFailure(): Boolean = this is IOException || (this is ApiException && status >= 500) ||
    cause is IOException

/**
 * kind defaults to correct when absent.
 */
internal fun JSONObject.toTrainingFeedback() = TrainingFeedback(
    text = optString("text"),
    kind = optString("kind", "correct"),
    streak = optInt("streak")
)

/**
 * Unlike offline help, level, maxLevel, hasNext and starAvailable come from the server, with
 * defaults 1, 3, false and true.
 */
private fun toTrainingHelp(json: JSONObject) = TrainingHelp(
    level = json.optInt("level", 1),
    maxLevel = json.optInt("max_level", 3),
    text = json.optString("text"),
    hasNext = json.optBooleanCompat("has_next", false),
    starAvailable = json.optBooleanCompat("star_available", true)
)

/**
 * finished looks at the raw status, so a missing status gives active and not finished. task is
 * null when the reply has none.
 */
internal fun JSONObject.toTraining() = Training(
    id = getInt("id"),
    taskCount = getInt("task_count"),
    task = optJSONObject("task")?.toTask(),
    topicTitle = optString("topic_title"),
    answeredCount = optInt("answered_count"),
    startedAt = optString("started_at"),
    status = optString("status", "active"),
    finished = optString("status") in setOf("finished", "stopped"),
    timeMode = optString("time_mode", "per_task"),
    timePerTaskSeconds = optInt("time_per_task_seconds", 30),
    deadlineAt = optString("deadline_at"),
    feedback = optJSONObject("feedback")?.toTrainingFeedback(),
    help = optJSONObject("help")?.let(::toTrainingHelp),
    helpEnabled = optBooleanCompat("help_enabled", true)
)

/**
 * Fallback fields: title from title, progress from stars, and both target and cost from
 * target_stars.
 */
internal fun JSONObject.toReward() = Reward(
    id = getInt("id"),
    title = optString("display_title", optString("title")),
    status = getString("status"),
    stars = optInt("stars"),
    targetStars = optInt("target_stars"),
    remaining = optInt("remaining"),
    progressPercent = optInt("progress_percent"),
    childName = optString("child_name"),
    hidden = optBooleanCompat("is_hidden", false),
    conditionType = optString("condition_type", "stars"),
    progressValue = optInt("progress_value", optInt("stars")),
    targetValue = optInt("target_value", optInt("target_stars")),
    costStars = optInt("cost_stars", optInt("target_stars")),
    conditionLabel = optString("condition_label"),
    progressUnit = optString("progress_unit"),
    completedAt = optNullableString("completed_at"),
    confirmedBy = optNullableString("confirmed_by")
)

/**
 * id is required; the other fields default to 0 or empty.
 */
internal fun JSONObject.toStarTransaction() = StarTransaction(
    id = getInt("id"),
    amount = optInt("amount"),
    reason = optString("reason"),
    createdAt = optString("created_at")
)

/**
 * read goes through optBooleanCompat and defaults to false.
 */
internal fun JSONObject.toAppNotification() = AppNotification(
    id = getInt("id"),
    title = optString("title"),
    body = optString("body"),
    read = optBooleanCompat("is_read", false),
    createdAt = optString("created_at")
)

/**
 * A missing array gives an empty list, and blank entries are dropped.
 */
private fun JSONObject.stringList(name: String): List<String> {
    val values = optJSONArray(name) ?: return emptyList()
    return List(values.length()) { index -> values.optString(index) }.filter { it.isNotBlank() }
}

/**
 * The changes object's new key fills added. A missing title becomes the fixed prefix plus the
 * version, notes fall back to summary, and published defaults to true.
 */
internal fun JSONObject.toAppRelease() = AppRelease(
    version = getString("version"),
    filename = optString("filename"),
    sizeBytes = optLong("size_bytes"),
    sha256 = optString("sha256"),
    url = optString("url"),
    required = optBooleanCompat("required", false),
    notes = optString("notes", optString("summary")),
    title = optString("title", "Версия ${optString("version")}"),
    releasedAt = optNullableString("released_at"),
    highlights = stringList("highlights"),
    changes = (optJSONObject("changes") ?: JSONObject()).let { changes ->
        ReleaseChanges(
            added = changes.stringList("new"),
            improved = changes.stringList("improved"),
            fixed = changes.stringList("fixed"),
            security = changes.stringList("security")
        )
    },
    published = optBooleanCompat("published", true)
)

/**
 * The MIME type defaults to image/jpeg.
 */
internal fun JSONObject.toHomeworkPage() = HomeworkPage(
    id = getInt("id"),
    originalName = optString("original_name"),
    mimeType = optString("mime_type", "image/jpeg"),
    byteSize = optInt("byte_size"),
    sortOrder = optInt("sort_order"),
    contentUrl = optString("content_url")
)

/**
 * is_correct stays null when missing or JSON null. Without review_status, the status is derived:
 * null gives review, true gives correct, false gives incorrect. rowInColumn falls back to number.
 */
private fun toHomeworkAiTask(json: JSONObject): HomeworkAiTask {
    val isCorrect = if (json.isNull("is_correct")) null else json.optBoolean("is_correct")
    return HomeworkAiTask(
        number = json.optInt("number"),
        question = json.optString("question"),
        childAnswer = json.optNullableString("child_answer"),
        normalizedAnswer = json.optNullableString("normalized_answer"),
        correctAnswer = json.optNullableString("correct_answer"),
        isCorrect = isCorrect,
        reviewStatus = json.optString(
            "review_status",
            when {
                json.isNull("is_correct") -> "review"
                json.optBoolean("is_correct") -> "correct"
                else -> "incorrect"
            }
        ),
        explanation = json.optString("explanation"),
        confidence = json.optDouble("confidence"),
        verifiedBy = json.optString("verified_by", "ai"),
        page = json.optInt("page", 1),
        column = json.optInt("column", 1),
        rowInColumn = json.optInt("row_in_column", json.optInt("number")),
        sourceSection = json.optString("source_section", "full")
    )
}

/**
 * A missing image_quality object gives status unknown and an empty message. needsParentAttention
 * defaults to true.
 */
private fun toHomeworkAiResult(json: JSONObject): HomeworkAiResult {
    val imageQuality = json.optJSONObject("image_quality") ?: JSONObject()
    return HomeworkAiResult(
        subject = json.optString("subject", "other"),
        summary = json.optString("summary"),
        qualityStatus = imageQuality.optString("status", "unknown"),
        qualityMessage = imageQuality.optString("message"),
        tasks = json.optJSONArray("tasks")?.let { tasks ->
            List(tasks.length()) { index -> toHomeworkAiTask(tasks.getJSONObject(index)) }
        }.orEmpty(),
        confidence = json.optDouble("confidence"),
        needsParentAttention = json.optBoolean("needs_parent_attention", true),
        notice = json.optString("notice")
    )
}

/**
 * The grade defaults to without_grade.
 */
private fun toHomeworkManualReview(json: JSONObject) = HomeworkManualReview(
    verdict = json.optString("verdict"),
    grade = json.optString("grade", "without_grade"),
    comment = json.optString("comment"),
    errors = json.optString("errors"),
    recommendations = json.optString("recommendations"),
    reviewedAt = json.optString("reviewed_at")
)

/**
 * child_id is required alongside id. pages, aiResult and manualReview become empty or null when
 * missing.
 */
internal fun JSONObject.toHomework() = HomeworkSubmission(
    id = getInt("id"),
    childId = getInt("child_id"),
    childName = optString("child_name"),
    subject = optString("subject", "auto"),
    childComment = optNullableString("child_comment"),
    parentComment = optNullableString("parent_comment"),
    status = optString("status", "draft"),
    pageCount = optInt("page_count"),
    createdAt = optString("created_at"),
    submittedAt = optNullableString("submitted_at"),
    pages = optJSONArray("pages")?.let { pages ->
        List(pages.length()) { index -> pages.getJSONObject(index).toHomeworkPage() }
    }.orEmpty(),
    aiResult = optJSONObject("ai_result")?.let(::toHomeworkAiResult),
    aiError = optNullableString("ai_error"),
    aiErrorMessage = optNullableString("ai_error_message"),
    aiStage = optNullableString("ai_stage"),
    processingStartedAt = optNullableString("processing_started_at"),
    reviewSource = optNullableString("review_source"),
    manualReview = optJSONObject("manual_review")?.let(::toHomeworkManualReview)
)

/**
 * A device counts as revoked only when revoked_at is present, not JSON null and not blank.
 */
internal fun JSONObject.toChildDevice() = ChildDevice(
    id = getInt("id"),
    childName = optString("child_name"),
    deviceName = optString("device_name", "Устройство ребёнка"),
    platform = optString("platform", "android"),
    lastSeenAt = optString("last_seen_at"),
    revoked = !isNull("revoked_at") && optString("revoked_at").isNotBlank()
)

/**
 * configured and enabled default to false. Categories become a set, so duplicates collapse.
 */
internal fun JSONObject.toPushPreferences() = PushPreferences(
    configured = optBooleanCompat("configured", false),
    enabled = optBooleanCompat("enabled", false),
    categories = optJSONArray("categories")?.let { values ->
        List(values.length()) { index -> values.getString(index) }.toSet()
    }.orEmpty()
)

internal fun JSONObject.toTopicScore() = TopicScore(
    title = optString("title"),
    resultPercent = optInt("result_percent")
)

/**
 * The topic default is evaluated from this object, so callers can override it, as trainingDetails
 * does.
 */
internal fun JSONObject.toTrainingSession(topic: String = optString("topic", "Тренировка")) = TrainingSession(
    id = getInt("id"),
    topic = topic,
    answeredCount = optInt("answered_count"),
    correctCount = optInt("correct_count"),
    errorCount = optInt("error_count"),
    resultPercent = optInt("result_percent"),
    averageSeconds = optDouble("average_seconds"),
    durationSeconds = optDouble("duration_seconds"),
    starsAwarded = optInt("stars_awarded"),
    startedAt = optString("started_at"),
    finishedAt = optString("finished_at"),
    helpRequestCount = optInt("help_request_count"),
    helpedTaskCount = optInt("helped_task_count"),
    solvedAfterHelpCount = optInt("solved_after_help_count"),
    maxHelpLevel = optInt("max_help_level")
)

/**
 * All counts default to 0.
 */
internal fun JSONObject.toHelpTopicStat() = HelpTopicStat(
    title = optString("title"),
    helpedTaskCount = optInt("helped_task_count"),
    helpRequestCount = optInt("help_request_count"),
    solvedAfterHelpCount = optInt("solved_after_help_count")
)

/**
 * answer may be null, while correctAnswer defaults to 0.
 */
internal fun JSONObject.toErrorAttempt() = ErrorAttempt(
    id = getInt("id"),
    topic = optString("topic"),
    question = optString("question"),
    answer = optIntOrNull("answer"),
    correctAnswer = optInt("correct_answer"),
    timedOut = optBoolean("timed_out"),
    answeredAt = optString("answered_at")
)

/**
 * Nested sessions use their own topic key, defaulting to the fixed title.
 */
internal fun JSONObject.toActivityDay() = ActivityDay(
    date = getString("date"),
    trainingCount = optInt("training_count"),
    taskCount = optInt("task_count"),
    correctCount = optInt("correct_count"),
    errorCount = optInt("error_count"),
    resultPercent = optInt("result_percent"),
    averageSeconds = optDouble("average_seconds"),
    durationSeconds = optDouble("duration_seconds"),
    starsAwarded = optInt("stars_awarded"),
    helpRequestCount = optInt("help_request_count"),
    workedOnErrors = optBoolean("worked_on_errors"),
    incompleteCount = optInt("incomplete_count"),
    sessions = optJSONArray("sessions")?.let { sessions ->
        List(sessions.length()) { index -> sessions.getJSONObject(index).toTrainingSession() }
    }.orEmpty()
)

/**
 * A missing key also gives null, because isNull returns true for absent names.
 */
internal fun JSONObject.optIntOrNull(name: String): Int? = if (isNull(name)) null else optInt(name)

// JSON null, a missing key and the literal "null" all fall back to the default.
private fun JSONObject.optNullableString(name: String, default: String = ""): String = when {
    isNull(name) -> default
    else -> optString(name, default).takeIf { it != "null" } ?: default
}

// Accepts real booleans, numbers (non-zero is true) and "true"/"1" strings.
private fun JSONObject.optBooleanCompat(name: String, default: Boolean = false): Boolean {
    // JSON null and missing keys give the default. Other strings, such as yes or 0, give false
    // rather than the default, and a fractional number such as 0.5 truncates to 0 and gives false.
    return when (val value = opt(name)) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> value.equals("true", ignoreCase = true) || value == "1"
        else -> default
    }
}

private fun <T> JSONArray.mapObjects(transform: (JSONObject) -> T): List<T> =
    List(length()) { index -> transform(getJSONObject(index)) }

/**
 * Each cell reading 1 becomes true; any other number or non-number is false. Rows may differ in
 * length.
 */
private fun JSONArray.toBooleanMatrix(): List<List<Boolean>> =
    List(length()) { row ->
        val cells = getJSONArray(row)
        List(cells.length()) { column -> cells.optInt(column) == 1 }
    }
