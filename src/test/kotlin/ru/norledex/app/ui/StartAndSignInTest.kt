package ru.norledex.app.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.norledex.app.MainActivity
import ru.norledex.app.TestServer
import ru.norledex.app.data.DeviceIdentity

/** J1–J3 through MainActivity: the session check, the parent's e-mail code sign-in, a child's device connection. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class StartAndSignInTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private fun see(text: String) = rule.waitUntilAtLeastOneExists(hasText(text, substring = true), 10_000)
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    @Test
    fun storedSessionWaitsForServerAndRetryOpensHome() {
        runBlocking { TestServer.signInParent(TestServer.repository(), name = "Ольга") }
        TestServer.offline { launch().also { see("Нет соединения"); see("Сервер недоступен") } }.use {
            click("Повторить")
            see("Привет, Ольга 👋")
        }
    }

    @Test
    fun parentSignsInByEmailCode() = launch().use {
        see("Вход для родителя")
        rule.onNodeWithText("Электронная почта").performTextInput("   ")
        rule.onNodeWithText("Получить код").assertIsNotEnabled()
        val email = TestServer.newEmail()
        rule.onNodeWithText("Электронная почта").performTextReplacement(email)
        click("Получить код")
        see("Код отправлен на $email")
        val wrong = TestServer.code(email).map { '0' + (it - '0' + 1) % 10 }.joinToString("")
        // The code field keeps only digits, at most six.
        rule.onNodeWithText("Код из письма").performTextInput("${wrong.take(3)}-${wrong.drop(3)}7")
        rule.onNodeWithText("Код из письма").assertTextContains(wrong)
        click("Войти")
        see("Неверный или устаревший код")
        click("Изменить почту")
        see("Вход для родителя")
        click("Получить код")
        see("Код отправлен на $email")
        rule.onNodeWithText("Код из письма").performTextReplacement(TestServer.code(email))
        rule.onNodeWithText("Ваше имя, если входите впервые").performTextInput("Ольга")
        click("Войти")
        see("Привет, Ольга 👋")
    }

    @Test
    fun childDeviceConnectsByInvitationCode() {
        val code = runBlocking { TestServer.repository("parent").let { TestServer.signInParent(it); TestServer.addChild(it, "Петя").code } }
        launch().use {
            see("Ребёнок"); click("Ребёнок")
            see("Подключить устройство")
            rule.onNodeWithText("Код подключения").performTextInput("${code.take(3)} ${code.drop(3)}9")
            rule.onNodeWithText("Код подключения").assertTextContains(code)
            rule.onNodeWithText("Название устройства").performTextInput("  ")
            rule.onNodeWithText("Подключить").assertIsNotEnabled()
            rule.onNodeWithText("Название устройства").performTextReplacement("Планшет")
            rule.onNodeWithText("Подключить").assertIsEnabled().performClick()
            see("Привет, Петя 👋")
            assertEquals(DeviceIdentity.key(ApplicationProvider.getApplicationContext()), TestServer.server.devices.last().key)
        }
    }
}
