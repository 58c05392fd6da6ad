package ru.norledex.app.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.norledex.app.TestServer

/**
 * The app's start as a user sees it (also the README's start command): with no stored session, MainActivity against
 * the stand-in server shows the sign-in card; it leaves target/start-screen.png and prints the texts it shows.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun startsOnSignInWithoutStoredSession() {
        TestServer.start()
        val scenario = TestServer.launch()
        rule.waitUntilAtLeastOneExists(hasText("Вход для родителя"), 10_000)
        scenario.onActivity { saveScreen(it.window.decorView) }
    }

    private fun saveScreen(view: View) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println(rule.onRoot().printToString().lines().filter { "Text = " in it }.joinToString("\n") { it.trim() })
    }
}
