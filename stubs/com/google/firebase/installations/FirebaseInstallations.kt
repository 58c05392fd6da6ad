// Local stand-in for Firebase Installations: the id is made on this device and kept in its
// preferences; no Google service is reached.
package com.google.firebase.installations

import android.app.ActivityThread
import android.content.Context
import java.util.UUID

class FirebaseInstallations private constructor() {
    /** Stable for the app's data: made once and then read back. Fails when no application runs. */
    val id: Task<String>
        get() = Task(runCatching {
            val context = checkNotNull(ActivityThread.currentApplication()) { "No application" }
            val prefs = context.getSharedPreferences("firebase_installations", Context.MODE_PRIVATE)
            prefs.getString("id", null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString("id", it).apply() }
        })

    companion object {
        private val instance = FirebaseInstallations()

        @JvmStatic
        fun getInstance(): FirebaseInstallations = instance
    }
}

/** An already completed task: listeners run at once with its result or failure. */
class Task<T>(private val result: Result<T>) {
    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> = apply { result.onSuccess(listener) }

    fun addOnFailureListener(listener: (Exception) -> Unit): Task<T> = apply {
        result.onFailure { listener(it as? Exception ?: RuntimeException(it)) }
    }
}
