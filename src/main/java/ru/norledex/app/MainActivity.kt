/*
 * Hosts the Compose app and routes launch or notification intents to a starting screen. The
 * OPEN_TRAINING and OPEN_SCREEN extras are read into Compose state in onCreate and again in
 * onNewIntent, MashaApp reads that state, and its onDestinationOpened callback clears it so the
 * request is applied once. Every onStart enqueues a schedule sync.
 */
package ru.norledex.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.firebase.messaging.FirebaseMessaging
import ru.norledex.app.notifications.ScheduleSync
import ru.norledex.app.ui.MashaApp
import ru.norledex.app.ui.MashaViewModel
import ru.norledex.app.ui.theme.MashaTheme

class MainActivity : ComponentActivity() {
    /**
     * Backed by mutableStateOf, so a value set in onNewIntent recomposes MashaApp without
     * recreating the activity.
     */
    private var openTraining by mutableStateOf(false)

    private var openScreen by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FirebaseMessaging.getInstance().register()
        openTraining = intent.getBooleanExtra(OPEN_TRAINING, false)
        openScreen = intent.getStringExtra(OPEN_SCREEN)
        enableEdgeToEdge()
        setContent {
            MashaTheme {
                val appViewModel: MashaViewModel = viewModel()
                // Once MashaApp opens the requested destination, the callback resets both values
                // to their defaults so later recompositions do not navigate there again.
                MashaApp(
                    viewModel = appViewModel,
                    openTraining = openTraining,
                    openScreen = openScreen,
                    onDestinationOpened = {
                        openTraining = false
                        openScreen = null
                    },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later reads of intent see this one's extras, not the
        // launch intent's.
        setIntent(intent)
        // Absent extras read as false and null, so an intent without them clears any pending
        // destination.
        openTraining = intent.getBooleanExtra(OPEN_TRAINING, false)
        openScreen = intent.getStringExtra(OPEN_SCREEN)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, including returns from the background, not only on first creation.
        ScheduleSync.enqueue(applicationContext)
    }

    companion object {
        const val OPEN_TRAINING = "open_training"
        const val OPEN_SCREEN = "open_screen"
    }
}
