/*
 * Checks that registering for push ends with the server holding enabled preferences with the
 * default categories. A parent signs in on the test server, and FirebaseMessaging.register leaves
 * a service intent that is run through MashaFirebaseMessagingService by hand. The registration
 * finishes asynchronously, so the test polls pushPreferences every 100 ms until it reports
 * configured.
 */
package ru.norledex.app.notifications

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.norledex.app.TestServer

@RunWith(RobolectricTestRunner::class)
class PushRegistrationTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun registerSendsInstallationWithDefaults() = runBlocking {
        val repository = TestServer.repository()
        TestServer.signInParent(repository)

        FirebaseMessaging.getInstance().register()
        val intent = shadowOf(app).nextStartedService
        Robolectric.buildService(MashaFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)

        // withTimeout fails the test after 10 seconds instead of letting the loop poll forever.
        val preferences = withTimeout(10_000) {
            var current = repository.pushPreferences()
            while (!current.configured) { delay(100); current = repository.pushPreferences() }
            current
        }
        assertEquals(true, preferences.enabled)
        assertEquals(PushRegistrationManager.defaultCategories, preferences.categories)
    }
}
