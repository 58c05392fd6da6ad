// Local stand-in for Firebase messaging: a delivered message read from its intent extras; no
// Google service is reached.
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(extras: Bundle) {
    private val values = extras.keySet().filter { it != FirebaseMessaging.MESSAGE_TYPE }
        .associateWith { extras.getString(it).orEmpty() }

    val data: Map<String, String> = values.filterKeys { !it.startsWith("gcm.") }

    val notification: Notification? = Notification(
        values["gcm.notification.title"],
        values["gcm.notification.body"],
    ).takeIf { it.title != null || it.body != null }

    class Notification(val title: String?, val body: String?)
}
