/*
 * Runs the app's first screens against TestServer: a saved session checked while the server is
 * down, a parent's sign-in by an e-mail code, and a child's device joined by an invitation code.
 * TestServer starts in init, before the rule, and each test launches the activity inside use so
 * that it is closed at the end. see matches text as a substring and waits up to 10 seconds.
 */
package ru.norledex.app.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.norledex.app.TestServer
import ru.norledex.app.data.DeviceIdentity

/** J1–J3 through MainActivity: the session check, the parent's e-mail code sign-in, a child's device connection. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class StartAndSignInTest {
    init { TestServer.start() }

    @get:Rule
    val rule = createEmptyComposeRule()

    private fun see(text: String) = rule.waitUntilAtLeastOneExists(hasText(text, substring = true), 10_000)
    private fun node(text: String) = rule.onNodeWithText(text)
    // Waits until the control is enabled: buttons stay off while the app loads.
    private fun click(text: String) = rule.waitUntilAtLeastOneExists(hasText(text) and isEnabled(), 10_000).run { node(text).performClick() }
    private fun launch() = TestServer.launch()

    @Test
    fun storedSessionWaitsForServerAndRetryOpensHome() {
        runBlocking { TestServer.signInParent(TestServer.repository(), name = "Ольга") }
        // Only the launch and the two error texts happen inside TestServer.offline; Повторить is
        // tapped after that block has returned.
        TestServer.offline { launch().also { see("Нет соединения"); see("Сервер недоступен") } }.use {
            click("Повторить"); see("Привет, Ольга 👋")
        }
    }

    @Test
    fun parentSignsInByEmailCode() = launch().use {
        see("Вход для родителя")
        // A blank address keeps the request button disabled.
        node("Электронная почта").performTextInput("   ")
        node("Получить код").assertIsNotEnabled()
        val email = TestServer.newEmail()
        node("Электронная почта").performTextReplacement(email)
        click("Получить код"); see("Код отправлен на $email")
        // Each digit d becomes (d + 1) mod 10, so 093159 turns into 104260.
        val wrong = TestServer.code(email).map { '0' + (it - '0' + 1) % 10 }.joinToString("") // differs in every digit
        // The code field keeps only digits, at most six.
        node("Код из письма").performTextInput("${wrong.take(3)}-${wrong.drop(3)}7")
        node("Код из письма").assertTextContains(wrong)
        click("Войти"); see("Неверный или устаревший код")
        // Going back keeps the address, since the next request is sent without typing it again; a
        // new code is then issued.
        click("Изменить почту"); see("Вход для родителя")
        click("Получить код"); see("Код отправлен на $email")
        node("Код из письма").performTextReplacement(TestServer.code(email))
        // The name is needed only when the code creates a new account.
        node("Ваше имя, если входите впервые").performTextInput("Ольга")
        click("Войти"); see("Привет, Ольга 👋")
        listOf("Обзор", "Дети", "Результаты", "Мотивация", "Профиль").forEach { see(it) } // the parent's navigation bar
    }

    @Test
    fun childDeviceConnectsByInvitationCode() {
        val code = runBlocking { TestServer.repository("parent").let { TestServer.signInParent(it); TestServer.addChild(it, "Петя").code } }
        launch().use {
            see("Ребёнок"); click("Ребёнок"); see("Подключить устройство")
            // A space in the middle and a seventh digit are typed; the field must still hold just
            // the code.
            node("Код подключения").performTextInput("${code.take(3)} ${code.drop(3)}9")
            node("Код подключения").assertTextContains(code)
            node("Название устройства").performTextInput("  ")
            node("Подключить").assertIsNotEnabled()
            node("Название устройства").performTextReplacement("Планшет")
            click("Подключить")
            see("Привет, Петя 👋")
            // The newest device on the server must carry this installation's DeviceIdentity key,
            // sent when the code was redeemed.
            assertEquals(DeviceIdentity.key(ApplicationProvider.getApplicationContext()), TestServer.server.devices.last().key)
        }
    }
}
