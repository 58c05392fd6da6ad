/*
 * Drives the profile screen of the launched app under Robolectric against TestServer, and calls
 * the repositories directly for sign-in and notifications. Each UI test first sets up server state
 * through a repository, then opens the activity with TestServer.launch() inside use, so the
 * scenario is closed when the block ends. Several steps poll with rule.waitUntil for up to 10
 * seconds, idling the shadow main looper on each check so queued main-thread work runs first; some
 * of these conditions read the server or the view model rather than the screen.
 */
package ru.norledex.app.ui

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper.shadowMainLooper
import ru.norledex.app.TestServer
import ru.norledex.app.data.OfflineStore

/** J4, J12 and J18 through MainActivity's profile screen, and the repository calls of sign-in and notifications. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h3000dp")
class ProfileTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun see(text: String) = rule.see(text)
    private fun click(text: String) = rule.click(text)
    /**
     * Waits for the navigation item, taps it, then waits for the about entry as the sign that the
     * profile screen has rendered.
     */
    private fun openProfile() { see("Профиль"); click("Профиль"); see("ℹ О приложении") }

    @Test
    fun unverifiedParentRequestsVerificationAndLogsOutUnlessResultsPending() {
        // A password registration leaves the e-mail unverified, the state the profile must show as
        // waiting for confirmation.
        runBlocking { TestServer.repository().register("Ольга", TestServer.newEmail(), "secret-123") }
        TestServer.launch().use {
            openProfile(); see("⏳ Подтвердите почту")
            click("📧 Подтвердить почту"); see("Письмо отправлено на")
            // With an entry under pending_settings in the offline store, the app refuses to log
            // out and asks to sync first; clearing the store lets the same button sign out.
            OfflineStore(context).cache("pending_settings", "{}")
            click("Выйти из аккаунта"); see("Сначала подключите интернет и синхронизируйте сохранённые данные")
            OfflineStore(context).clearAll()
            click("Выйти из аккаунта"); see("Вход для родителя")
        }
    }

    @Test
    fun pushCategoryAndSecuritySessions() {
        val email = TestServer.newEmail()
        // Two more repositories, named phone0 and phone1; with the default one they give the same
        // parent three sessions.
        val phones = List(2) { TestServer.repository("phone$it") }
        runBlocking { TestServer.signInParent(TestServer.repository(), email); phones.forEach { TestServer.signInParent(it, email) } }
        TestServer.launch().use {
            openProfile(); see("🟢 Включены")
            rule.onNodeWithText("🎁 Награды").assertExists()
            rule.onAllNodes(androidx.compose.ui.test.isToggleable())[2].performClick()
            // The third toggle is taken to be the rewards category; the wait ends only when the
            // server's push preferences no longer list rewards, so the change must have reached
            // the server, not just the screen.
            rule.waitUntil(10_000) { shadowMainLooper().idle(); "rewards" !in runBlocking { TestServer.repository().pushPreferences() }.categories }
            see("Активные сеансы"); assertEquals(2, rule.onAllNodesWithText("Завершить").fetchSemanticsNodes().size)
            rule.onAllNodesWithText("Завершить")[0].performClick()
            rule.waitUntil(10_000) { shadowMainLooper().idle(); rule.onAllNodesWithText("Завершить").fetchSemanticsNodes().size == 1 }
            // One other session was already ended, so signing out elsewhere ends just the one
            // left, hence the message with 1.
            click("Выйти на других устройствах"); see("Все сеансы, кроме этого телефона"); click("Выйти")
            see("Завершено сеансов: 1")
            rule.waitUntil(10_000) { shadowMainLooper().idle(); rule.onAllNodesWithText("Завершить").fetchSemanticsNodes().isEmpty() }
        }
        // Both phone sessions were revoked, so their own requests for the current user must fail.
        phones.forEach { assertTrue(runCatching { runBlocking { it.me() } }.isFailure) }
    }

    @Test
    fun updateIsFoundDownloadedCheckedAndInstalled() {
        runBlocking { TestServer.signInParent(TestServer.repository()) }
        TestServer.launch().use { scenario ->
            openProfile(); see("Начать пользоваться"); click("Начать пользоваться")
            click("🔄 Проверить обновления"); see("🆕 0.6.17"); see("• Тренировки загружаются быстрее"); see("Размер: ")
            click("⬇️ Обновить до 0.6.17")
            see("После разрешения установки")
            // Install permission is not granted yet, so the first update tap opens the settings
            // screen for unknown app sources instead of installing.
            assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(context as android.app.Application).nextStartedActivity.action)
            shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
            var model: MashaViewModel? = null
            scenario.onActivity { model = ViewModelProvider(it)[MashaViewModel::class.java] }
            // Overwrites the expected sha256 in the view model's state, so the next download
            // cannot pass the file check.
            model!!._state.let { s -> s.value = s.value.copy(latestRelease = s.value.latestRelease!!.copy(sha256 = "0".repeat(64))) }
            click("⬇️ Обновить до 0.6.17"); see("Проверка загруженного файла не пройдена")
            rule.waitUntil(10_000) { shadowMainLooper().idle(); model!!.state.value.error == null }
            // A new check reloads the release from the server, and the download after it goes
            // through to the installer.
            click("🔄 Проверить обновления"); rule.waitUntil(10_000) { shadowMainLooper().idle(); model!!.state.value.updateStatus == "available" }
            click("⬇️ Обновить до 0.6.17"); rule.waitUntil(10_000) { shadowMainLooper().idle(); model!!.state.value.updateStatus == "installer_opened" }
            assertEquals("application/vnd.android.package-archive", shadowOf(context as android.app.Application).nextStartedActivity.type)
            click("📜 История обновлений • новое"); see("Версия 0.6.14")
        }
    }

    @Test
    fun childSyncsAndClearsOfflineData() {
        runBlocking { TestServer.family(childDevice = null, childOffline = OfflineStore(context)) }
        TestServer.launch().use {
            // Sync is for the child that home's load picks, so the profile is opened once home shows it.
            see("Пора потренироваться"); openProfile(); see("📦 Офлайн-данные")
            click("🔄 Синхронизировать сейчас"); see("Данные синхронизированы")
            // Before clearing, the downloaded-trainings count must not read zero, so the later
            // zero shows the delete worked.
            assertTrue(rule.onAllNodesWithText("Загружено тренировок: 0").fetchSemanticsNodes().isEmpty())
            click("🗑 Удалить загруженные тренировки"); see("Загружено тренировок: 0")
        }
    }

    @Test
    fun repositorySignInAndNotificationCalls() = runBlocking {
        val repository = TestServer.repository()
        val email = TestServer.newEmail()
        assertEquals(email, repository.register("Ольга", email, "secret-123").email)
        assertTrue(repository.requestEmailVerification().isNotBlank())
        assertEquals(email, TestServer.repository("second").login(email, "secret-123").email)
        assertTrue(repository.requestPasswordReset(email).isNotBlank())
        val (parent, child, _) = TestServer.family()
        // Creating a homework, adding one page and submitting it gives the parent the unread
        // notification that the next lines mark as read.
        child.createHomework("Математика", "").id.also { child.uploadHomeworkPage(it, 0, byteArrayOf(1)); child.submitHomework(it) }
        val note = parent.notifications().first { !it.read }
        parent.markNotificationRead(note.id)
        assertTrue(parent.notifications().first { it.id == note.id }.read)
        val model = MashaViewModel(ApplicationProvider.getApplicationContext<android.app.Application>())
        // A blank address is rejected by the view model with this message, which runCatching
        // captures as the failure.
        assertEquals("Введите электронную почту", runCatching { model.requestPasswordReset(" ") }.exceptionOrNull()?.message)
    }
}
