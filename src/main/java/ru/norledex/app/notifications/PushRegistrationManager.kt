/*
 * Registers this device's Firebase installation ID with the backend for push notifications,
 * together with a category set and an enabled flag. register derives those values from given or
 * fetched preferences, then delegates to update, which resolves the ID and sends all three through
 * the repository.
 */
package ru.norledex.app.notifications

import android.content.Context
import com.google.firebase.installations.FirebaseInstallations
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import ru.norledex.app.data.ApiClient
import ru.norledex.app.data.MashaRepository
import ru.norledex.app.data.PushPreferences
import ru.norledex.app.data.SessionStore

object PushRegistrationManager {
    val defaultCategories = setOf("schedule", "rewards", "results", "account")

    suspend fun register(
        context: Context,
        repository: MashaRepository = MashaRepository(ApiClient(SessionStore(context))),
        preferences: PushPreferences? = null,
    ): PushPreferences {
        // A failed fetch is swallowed, so registration proceeds with defaults instead of failing.
        val current = preferences ?: runCatching { repository.pushPreferences() }.getOrNull()
        // An empty stored set counts as unset, so all four default categories are sent.
        val categories = current?.categories?.takeIf { it.isNotEmpty() } ?: defaultCategories
        // Preferences that were never configured register as enabled.
        val enabled = current?.takeIf(PushPreferences::configured)?.enabled ?: true
        return update(repository, categories, enabled)
    }

    suspend fun update(
        repository: MashaRepository,
        categories: Set<String>,
        enabled: Boolean,
    ): PushPreferences {
        return repository.registerPushInstallation(installationId(), categories, enabled)
    }

    /**
     * Bridges the Firebase task callbacks into a suspend call, so a failure to get the ID is
     * thrown from update.
     */
    private suspend fun installationId(): String = suspendCoroutine { continuation ->
        FirebaseInstallations.getInstance().id
            .addOnSuccessListener(continuation::resume)
            .addOnFailureListener(continuation::resumeWithException)
    }
}
