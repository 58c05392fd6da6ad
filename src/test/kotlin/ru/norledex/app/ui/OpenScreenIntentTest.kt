/*
 * Checks that the OPEN_SCREEN extra picks MainActivity's screen both when the activity is created
 * and on a later intent. buildActivity(...).setup() brings the activity up with
 * TestServer.intent("training"). newIntent then delivers "profile" to the same running instance,
 * and each step waits for that screen's heading.
 */
package ru.norledex.app.ui

import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ru.norledex.app.MainActivity
import ru.norledex.app.TestServer

/** A notification's intent (open_screen) opens its screen through MainActivity, at start and on a running one. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class OpenScreenIntentTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun openScreenExtraOpensThatScreenOnStartAndOnNewIntent() {
        TestServer.start()
        // Creates the family before the activity starts.
        runBlocking { TestServer.family() }
        val activity = Robolectric.buildActivity(MainActivity::class.java, TestServer.intent("training")).setup()
        rule.waitUntilAtLeastOneExists(hasText("🧮 Тренировка"), 10_000)
        // This reaches the running activity through newIntent rather than starting a second one.
        activity.newIntent(Intent().putExtra(MainActivity.OPEN_SCREEN, "profile"))
        rule.waitUntilAtLeastOneExists(hasText("👤 Профиль"), 10_000)
    }
}
