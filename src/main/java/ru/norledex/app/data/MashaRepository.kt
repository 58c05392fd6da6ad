package ru.norledex.app.data

import org.json.JSONObject

class MashaRepository(
    private val api: ApiClient,
    private val offlineStore: OfflineStore? = null
) {
    fun hasStoredSession(): Boolean = api.hasStoredSession()

    suspend fun latestRelease(): AppRelease = api.objectRequest("/api/releases/latest").toAppRelease()

    suspend fun releaseDetails(version: String): AppRelease = api.objectRequest("/api/releases/$version").toAppRelease()

    suspend fun releaseHistory(offset: Int = 0, limit: Int = 10): ReleaseHistoryPage {
        val root = api.objectRequest("/api/releases?offset=$offset&limit=$limit")
        // A missing "items" array yields an empty page rather than an error.
        return ReleaseHistoryPage(
            root.optJSONArray("items")?.let { array ->
                List(array.length()) { index -> array.getJSONObject(index).toAppRelease() }
            }.orEmpty(),
            root.optBooleanCompat("has_more")
        )
    }

    /**
     * The login response body is discarded; the returned User always comes from a follow-up me()
     * call, so a failure there fails the login even after the POST succeeded.
     */
    suspend fun login(email: String, password: String): User {
        api.objectRequest("/api/auth/login", "POST", JSONObject().put("email", email).put("password", password))
        return me()
    }

    suspend fun register(name: String, email: String, password: String): User {
        api.objectRequest("/api/auth/register", "POST", JSONObject().put("name", name).put("email", email).put("password", password))
        return me()
    }

    /**
     * If the server omits "message", the fallback text does not confirm whether the address
     * exists.
     */
    suspend fun requestEmailLoginCode(email: String): String {
        val root = api.objectRequest("/api/auth/email-code/request", "POST", JSONObject().put("email", email))
        return root.optString("message", "Если адрес доступен для входа, код уже отправлен")
    }

    suspend fun verifyEmailLoginCode(email: String, code: String, name: String): User {
        val payload = JSONObject().put("email", email).put("code", code)
        // A blank name leaves the "name" key out of the payload entirely.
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

}
