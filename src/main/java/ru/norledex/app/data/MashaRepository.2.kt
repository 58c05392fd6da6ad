package ru.norledex.app.data

import android.content.Context
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.json.JSONArray
import org.json.JSONObject

/**
 * A null store turns off both caching and the offline fallback.
 */
class MashaRepository(
    context: Context,
    private val api: ApiClient = ApiClient(context),
    private val offlineStore: OfflineStore? = OfflineStore(context)
) {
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

    suspend fun accountSecurity(): AccountSecurity = with(api) {
        val json = objectRequest("/api/account/security")
        val identitiesJson = json.optJSONArray("identities")
        /**
         * A missing array gives an empty list rather than an error.
         */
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

    suspend fun revokeOtherAccountSessions(): Int = with(api) {
        val json = objectRequest(
            "/api/account/sessions/revoke-others",
            "POST",
            JSONObject()
        )
        // Gives 0 when the response has no count.
        json.optInt("revoked")
    }

    suspend fun connectChild(
        code: String,
        deviceName: String,
        deviceKey: String
    ): User? {
        api.objectRequest(
            "/api/invitations/redeem",
            "POST",
            JSONObject()
                .put("code", code)
                .put("device_name", deviceName)
                .put("platform", "android")
                .put("device_key", deviceKey)
        )
        // The profile is fetched again after redeeming, and may come from cache if that request
        // fails offline.
        return me()
    }

    suspend fun me(): User? =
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
            // A child gets one object, wrapped in a one-element array so the cache and the parsing
            // below see the same shape for both roles.
            val items = (if (user.role == "child") {
                JSONArray().put(api.objectRequest("/api/children/me"))
            } else {
                api.arrayRequest("/api/children")
            }).also { offlineStore?.cache("children", it.toString()) }
            MutableList(items.length()) { index -> items.getJSONObject(index).toChild() }
        } catch (failure: Exception) {
            if (!failure.isOfflineFailure()) throw failure
            // With no store or no cached copy, the original network failure is rethrown.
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

}

/**
 * A draft without a selected uri is dropped as null.
 */
private fun AttachmentDraft.toUpload(): AttachmentUpload? = uri?.let { selected ->
    AttachmentUpload(
        name = name,
        contentType = contentType,
        uri = selected
    )
}

/**
 * A null receiver, a missing key, JSON null or a blank value all give null, so {"last_used_at":
 * ""} yields null.
 */
private fun JSONObject?.optNullableString(name: String): String? {
    if (this == null || isNull(name)) return null
    return optString(name).takeIf { it.isNotBlank() }
}

private fun JSONObject.nullableString(name: String): String? =
    optNullableString(name)

/**
 * Only these three network errors count as offline, and only the thrown exception itself is
 * checked, not its cause; HTTP or parsing errors still propagate.
 */
private fun Throwable.isOfflineFailure(): Boolean =
    this is UnknownHostException ||
        this is ConnectException ||
        this is SocketTimeoutException
