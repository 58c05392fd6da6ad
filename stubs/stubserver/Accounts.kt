// A stand-in for the app's backend (local runs and tests): accounts, sessions, children, invitations, devices, push.
package stubserver

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

private const val CHILD_LIMIT = 5

internal fun StubServer.userJson(session: Session): JSONObject {
    val parent = session.parent ?: session.kid!!.parent
    val user = JSONObject().put("subscription", JSONObject().put("plan", "family").put("status", "active"))
        .put("child_limit", CHILD_LIMIT)
    val kid = session.kid
    return if (kid != null) user.put("id", kid.id).put("role", "child").put("display_name", kid.name)
    else user.put("id", parent.id).put("role", "parent").put("display_name", parent.name).put("email", parent.email)
        .put("email_verified", parent.verified)
}

internal fun StubServer.childJson(kid: Kid): JSONObject = JSONObject().put("id", kid.id).put("display_name", kid.name)
    .put("level", kid.settings.optInt("difficulty", 1)).put("stars", balance(kid))
    .put("connected_devices", devices.count { it.kid == kid && it.revokedAt == null })

private fun StubServer.invitation(kid: Kid): JSONObject {
    invites.removeIf { it.kid == kid || it.expires.isBefore(Instant.now()) }
    var code: String
    do code = random.nextInt(0, 1_000_000).toString().padStart(6, '0') while (invites.any { it.code == code })
    val invite = Invite(code, kid, Instant.now().plusSeconds(600)).also { invites += it }
    val matrix = Encoder.encode(code, ErrorCorrectionLevel.M).matrix
    val rows = JSONArray()
    for (y in 0 until matrix.height) rows.put(JSONArray().also { row -> for (x in 0 until matrix.width) row.put(matrix.get(x, y).toInt()) })
    return JSONObject().put("code", code).put("expires_at", invite.expires.toString())
        .put("child", JSONObject().put("id", kid.id).put("display_name", kid.name)).put("qr_matrix", rows)
}

private fun Call.email(): String = str("email").lowercase().also { if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(it)) refuse(422, "Укажите адрес электронной почты") }

internal fun StubServer.accountRoutes() {
    route("POST", "/api/auth/email-code/request") {
        val email = email()
        val code = random.nextInt(0, 1_000_000).toString().padStart(6, '0')
        codes[email] = code to Instant.now().plusSeconds(600)
        // This stub only prints the code to standard output, and no e-mail is sent, though the
        // reply says the code was sent.
        println("[stubserver] e-mail code for $email: $code")
        JSONObject().put("message", "Если адрес доступен для входа, код уже отправлен")
    }
    route("POST", "/api/auth/email-code/verify") {
        val email = email()
        val sent = codes[email]
        if (sent == null || sent.first != str("code") || sent.second.isBefore(Instant.now())) refuse(422, "Неверный или устаревший код")
        val parent = parents.firstOrNull { it.email == email }
            ?: Parent(nextId(), email, str("name").ifBlank { refuse(422, "Укажите имя, чтобы создать аккаунт") }, null, true).also { parents += it }
        codes.remove(email)
        parent.verified = true
        parent.codeUsedAt = now()
        newSession(parent)
        JSONObject().put("ok", true)
    }
    route("POST", "/api/auth/register") {
        val email = email()
        val name = str("name").ifBlank { refuse(422, "Укажите имя") }
        val password = body.optString("password")
        if (password.length < 8) refuse(422, "Пароль должен быть не короче 8 символов")
        if (parents.any { it.email == email }) refuse(409, "Аккаунт с этой почтой уже есть")
        val parent = Parent(nextId(), email, name, password, false).also { parents += it }
        println("[stubserver] verification e-mail for $email")
        parent.passwordUsedAt = now()
        newSession(parent)
        JSONObject().put("ok", true)
    }
    route("POST", "/api/auth/login") {
        val email = email()
        val parent = parents.firstOrNull { it.email == email && it.password != null && it.password == body.optString("password") }
            ?: refuse(422, "Неверная почта или пароль")
        parent.passwordUsedAt = now()
        newSession(parent)
        JSONObject().put("ok", true)
    }
    route("POST", "/api/auth/password/forgot") {
        val email = email()
        if (parents.any { it.email == email }) println("[stubserver] password reset e-mail for $email")
        JSONObject().put("message", "Если аккаунт существует, письмо будет отправлено")
    }
    route("POST", "/api/auth/email/verification/request") {
        val parent = parent()
        if (parent.verified) refuse(409, "Почта уже подтверждена")
        println("[stubserver] verification e-mail for ${parent.email}")
        JSONObject().put("message", "Письмо отправлено на ${parent.email}")
    }
    route("POST", "/api/auth/logout") { signedIn().revoked = true; null }
    route("GET", "/api/me") { userJson(signedIn()) }
    route("GET", "/api/account/security") {
        val parent = parent()
        val identities = JSONArray().put(
            JSONObject().put("provider", "email").put("label", parent.email).put("verified", parent.verified).put("last_used_at", parent.codeUsedAt ?: JSONObject.NULL)
        )
        if (parent.password != null) identities.put(
            JSONObject().put("provider", "password").put("label", "Пароль").put("verified", true).put("last_used_at", parent.passwordUsedAt ?: JSONObject.NULL)
        )
        JSONObject().put("identities", identities).put("sessions", sessions.filter { it.parent == parent && !it.revoked }.json {
            JSONObject().put("id", it.id).put("current", it == session).put("device_name", it.deviceName).put("platform", "app")
                .put("created_at", it.createdAt).put("last_seen_at", it.lastSeen).put("expires_at", it.expiresAt)
        })
    }
    route("POST", "/api/account/sessions/revoke-others") {
        val parent = parent()
        val others = sessions.filter { it.parent == parent && !it.revoked && it != session }
        others.forEach { it.revoked = true }
        JSONObject().put("revoked", others.size)
    }
    route("DELETE", "/api/account/sessions/{id}") {
        val parent = parent()
        (sessions.firstOrNull { it.id == id() && it.parent == parent && !it.revoked } ?: refuse(404, "Сеанс не найден")).revoked = true
        null
    }

    route("GET", "/api/children/me") { childJson(signedIn().kid ?: refuse(403, "Доступно только на устройстве ребёнка")) }
    route("GET", "/api/children") { val parent = parent(); kids.filter { it.parent == parent }.json { childJson(it) } }
    route("POST", "/api/invitations") {
        val parent = parent()
        val name = str("child_name").ifBlank { refuse(422, "Укажите имя ребёнка") }
        if (kids.count { it.parent == parent } >= CHILD_LIMIT) refuse(409, "Можно добавить не больше $CHILD_LIMIT детей")
        invitation(Kid(nextId(), parent, name).also { kids += it })
    }
    route("POST", "/api/children/{id}/invitations") { parent(); invitation(kid(id())) }
    route("POST", "/api/invitations/redeem") {
        val code = str("code")
        val invite = invites.firstOrNull { it.code == code && it.expires.isAfter(Instant.now()) } ?: refuse(422, "Код не найден или устарел")
        val name = str("device_name").ifBlank { refuse(422, "Укажите название устройства") }
        val key = str("device_key")
        invites.remove(invite)
        val device = devices.firstOrNull { it.kid == invite.kid && it.revokedAt == null && key.isNotBlank() && it.key == key }
            ?: Device(nextId(), invite.kid, name, str("platform").ifBlank { "android" }, key).also { devices += it }
        newSession(null, invite.kid, device)
        JSONObject().put("ok", true)
    }
    route("POST", "/api/children/{id}/reset-learning") {
        val parent = parent()
        val kid = kid(id())
        if (str("confirmation_name") != kid.name) refuse(422, "Имя ребёнка введено неверно")
        if (parent.password == null || parent.password != body.optString("password")) refuse(403, "Неверный пароль")
        trainings.removeIf { it.kid == kid }
        JSONObject().put("message", "Обучение ${kid.name} начато заново")
    }
    route("GET", "/api/devices") {
        val parent = parent()
        devices.filter { it.kid.parent == parent }.json {
            JSONObject().put("id", it.id).put("child_name", it.kid.name).put("device_name", it.name).put("platform", it.platform)
                .put("last_seen_at", it.lastSeen).put("revoked_at", it.revokedAt ?: JSONObject.NULL)
        }
    }
    route("PUT", "/api/devices/current/identity") {
        val device = signedIn().device ?: refuse(403, "Доступно только на устройстве ребёнка")
        device.key = str("device_key").ifBlank { refuse(422, "Нет ключа устройства") }
        null
    }
    route("DELETE", "/api/devices/{id}") {
        val parent = parent()
        val device = devices.firstOrNull { it.id == id() && it.kid.parent == parent } ?: refuse(404, "Устройство не найдено")
        if (device.revokedAt == null) device.revokedAt = now()
        null
    }

    route("GET", "/api/push/installation") {
        signedIn().push ?: JSONObject().put("configured", false).put("enabled", false).put("categories", JSONArray())
    }
    route("PUT", "/api/push/installation") {
        val session = signedIn()
        val id = str("firebase_installation_id").ifBlank { refuse(422, "Нет идентификатора установки") }
        val categories = body.optJSONArray("categories") ?: JSONArray()
        JSONObject().put("configured", true).put("enabled", body.optBoolean("enabled", true)).put("categories", categories)
            .put("firebase_installation_id", id).also { session.push = it }
    }
    route("DELETE", "/api/push/installation") { signedIn().push = null; null }
}
