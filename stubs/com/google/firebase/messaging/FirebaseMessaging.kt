// Local stand-in for Firebase messaging: events go to the app's own service declared for
// com.google.firebase.MESSAGING_EVENT by an ordinary startService; no Google service is reached.
package com.google.firebase.messaging

import android.app.ActivityThread
import android.content.Context
import android.content.Intent
import com.google.firebase.installations.FirebaseInstallations

class FirebaseMessaging private constructor() {
    /** The app's service receives onRegistered with the installation id. */
    fun register() {
        FirebaseInstallations.getInstance().id.addOnSuccessListener { id ->
            start(Intent().putExtra(MESSAGE_TYPE, TYPE_REGISTERED).putExtra(INSTALLATION_ID, id))
        }
    }

    /**
     * Delivers a message the way a push arrives: data keys as extras, the notification block as
     * "gcm.notification.title" and "gcm.notification.body".
     */
    fun deliver(data: Map<String, String>) {
        val intent = Intent().putExtra(MESSAGE_TYPE, TYPE_MESSAGE)
        data.forEach { (key, value) -> intent.putExtra(key, value) }
        start(intent)
    }

    private fun start(intent: Intent) {
        val context: Context = ActivityThread.currentApplication()
        intent.setAction(ACTION).setPackage(context.packageName)
        context.packageManager.queryIntentServices(intent, 0).firstOrNull()?.serviceInfo?.let {
            intent.setClassName(it.packageName, it.name)
        }
        context.startService(intent)
    }

    companion object {
        const val ACTION = "com.google.firebase.MESSAGING_EVENT"
        internal const val MESSAGE_TYPE = "message_type"
        internal const val TYPE_REGISTERED = "registered"
        internal const val TYPE_MESSAGE = "gcm"
        internal const val INSTALLATION_ID = "installation_id"

        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
