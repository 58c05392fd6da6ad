package ru.norledex.app.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.norledex.app.MainActivity
import ru.norledex.app.TestServer

/**
 * The app's start as a user sees it (also the README's start command): MainActivity against the stand-in server
 * shows the sign-in card, leaves target/start-screen.png and prints its texts; a parent then signs in by the
 * e-mail code the server sent and lands on the home screen with its navigation bar.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    init { TestServer.start() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnSignInAndParentSignsInByEmailCode() {
        rule.waitUntilAtLeastOneExists(hasText("Вход для родителя"), 10_000)
        saveScreen()
        val email = TestServer.newEmail()
        rule.onNodeWithText("Электронная почта").performTextInput(email)
        rule.onNodeWithText("Получить код").performClick()
        rule.waitUntilAtLeastOneExists(hasText("Код отправлен на $email", substring = true), 10_000)
        rule.onNodeWithText("Код из письма").performTextInput(TestServer.code(email))
        rule.onNodeWithText("Ваше имя, если входите впервые").performTextInput("Ольга")
        rule.onNodeWithText("Войти").performClick()
        rule.waitUntilAtLeastOneExists(hasText("Дети"), 10_000)
        listOf("Обзор", "Результаты", "Мотивация", "Профиль").forEach { rule.onAllNodesWithText(it)[0].assertExists() }
    }

    private fun saveScreen() {
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        File("target").mkdirs()
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println(rule.onRoot().printToString().lines().filter { "Text = " in it }.joinToString("\n") { it.trim() })
    }
}
