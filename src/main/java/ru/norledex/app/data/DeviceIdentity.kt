/*
 * Builds a device key that stays the same for this app by SHA-256 hashing the package name joined
 * to the Android ID.
 */
package ru.norledex.app.data

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest

object DeviceIdentity {
    fun key(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        val raw = "${context.packageName}:$androidId"
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
        // Each of the 32 digest bytes becomes two lowercase hex digits, giving 64 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
