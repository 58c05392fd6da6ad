// Local stand-in for Firebase messaging: the service side of the events FirebaseMessaging starts
// it with; no Google service is reached.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.getStringExtra(FirebaseMessaging.MESSAGE_TYPE)) {
            FirebaseMessaging.TYPE_REGISTERED ->
                onRegistered(intent.getStringExtra(FirebaseMessaging.INSTALLATION_ID).orEmpty())
            FirebaseMessaging.TYPE_MESSAGE -> onMessageReceived(RemoteMessage(intent.extras!!))
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    open fun onRegistered(installationId: String) {}

    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}
}
