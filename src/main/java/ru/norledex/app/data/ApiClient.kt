/*
 * Wraps an OkHttp client that exchanges JSON with a backend, using a base URL from a system
 * property or the build config, and runs every call on the IO dispatcher. A cookie jar copies one
 * session cookie into SessionStore from responses and rebuilds it for each request, so login state
 * outlives this client instance. objectRequest and arrayRequest share the private request helper,
 * while rawObjectRequest and bytesRequest build their own requests. All four send failed responses
 * to throwApi, which clears the stored session on 401.
 */
package ru.norledex.app.data

import java.util.concurrent.TimeUnit

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

import ru.norledex.app.BuildConfig

class ApiClient(
    private val sessionStore: SessionStore
) {
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .cookieJar(object : CookieJar {
            override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
                // Only the named session cookie is kept and other cookies are dropped; a later
                // response that sets it again overwrites the stored value.
                cookies.firstOrNull { it.name == "masha_session" }?.let { sessionStore.write(it.value) }
            }

            override fun loadForRequest(url: HttpUrl): List<Cookie> {
                // With no stored value no cookie is sent; otherwise one is built for the host
                // being called, scoped to the root path.
                val value = sessionStore.read() ?: return emptyList()
                return listOf(
                    Cookie.Builder()
                        .name("masha_session")
                        .value(value)
                        .domain(url.host)
                        .path("/")
                        .secure()
                        .httpOnly()
                        .build()
                )
            }
        })
        .build()

    suspend fun objectRequest(path: String, method: String = "GET", body: JSONObject? = null): JSONObject {
        val text = request(path, method, body)
        // A blank response body, such as an empty success reply, gives an empty object instead of
        // a JSON parse error.
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }

    suspend fun arrayRequest(path: String, method: String = "GET", body: JSONObject? = null): JSONArray {
        val text = request(path, method, body)
        return if (text.isBlank()) JSONArray() else JSONArray(text)
    }

    suspend fun rawObjectRequest(
        path: String,
        data: ByteArray,
        mediaType: String,
        headers: Map<String, String> = emptyMap()
    ): JSONObject = withContext(Dispatchers.IO) {
        val requestBody = data.toRequestBody(mediaType.toMediaType())
        val builder = Request.Builder()
            .url("${BASE_URL.trimEnd('/')}$path")
            .header("Accept", "application/json")
            .post(requestBody)
        // Caller headers are applied after Accept, so a caller-supplied Accept replaces the
        // default.
        headers.forEach { (name, value) -> builder.header(name, value) }
        client.newCall(builder.build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // The body is read before the status check so throwApi can pull the server's detail
            // message from error responses.
            if (!response.isSuccessful) throwApi(response.code, text)
            if (text.isBlank()) JSONObject() else JSONObject(text)
        }
    }

    suspend fun bytesRequest(path: String): ByteArray = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("${BASE_URL.trimEnd('/')}$path")
            .get()
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                val text = response.body?.string().orEmpty()
                throwApi(response.code, text)
            }
            // A success with no body returns an empty array rather than null.
            response.body?.bytes() ?: ByteArray(0)
        }
    }

    fun clearSession() = sessionStore.clear()

    fun hasStoredSession(): Boolean = sessionStore.read() != null

    private suspend fun request(path: String, method: String, body: JSONObject?): String =
        withContext(Dispatchers.IO) {
            // GET and DELETE never carry a body; other methods fall back to an empty JSON object.
            val requestBody = if (method == "GET" || method == "DELETE") null
                else body?.toString()?.toRequestBody(jsonType) ?: "{}".toRequestBody(jsonType)
            val request = Request.Builder()
                .url("${BASE_URL.trimEnd('/')}$path")
                .header("Accept", "application/json")
                .method(method, requestBody)
                .build()
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                // On success the raw text is returned unparsed; the public wrappers decide whether
                // it is an object or an array.
                if (!response.isSuccessful) throwApi(response.code, text)
                text
            }
        }

    private fun throwApi(status: Int, text: String): Nothing {
        // Clearing on 401 makes hasStoredSession return false afterwards, so the next request goes
        // out without the cookie.
        if (status == 401) sessionStore.clear()
        // Non-JSON text makes this null and a missing field gives an empty string; both fall back
        // to the fixed message below.
        val detail = runCatching { JSONObject(text).optString("detail") }.getOrNull()
        throw ApiException(status, detail?.takeIf { it.isNotBlank() } ?: "Не удалось выполнить действие")
    }

    private companion object {
        // Read on every request, so the system property can point runs and tests at another server.
        private val BASE_URL get() = System.getProperty("ru.norledex.app.api_base_url") ?: BuildConfig.API_BASE_URL
    }
}
