/*
 * Drives MainActivity on a 4000dp-tall screen through a parent's management of children. It covers
 * adding a child and renewing its invitation code, revoking a device, and restarting learning
 * behind a password. It also covers the dashboard following the selected child and editing a
 * child's settings and topics online and offline. Each test prepares accounts with TestServer in
 * runBlocking, launches the activity, then clicks and waits on visible texts. openSettings must
 * run first in the settings tests, because it fills family, which saved() and topic() use to read
 * what reached the server.
 */
package ru.norledex.app.ui

import android.content.ClipboardManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.norledex.app.TestServer
import ru.norledex.app.data.ChildSettings
import ru.norledex.app.data.MashaRepository

/** J5–J8 through MainActivity: the parent's home, children with invitations and devices, a child's settings and topics. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h4000dp")
class ChildrenTest {
    /**
     * An empty rule launches nothing itself; TestServer.launch starts the activity, and the rule
     * only finds and drives its nodes.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * This is a substring match, so a label such as "устройств: 0" is found inside a longer text.
     */
    private fun see(text: String) = rule.waitUntilAtLeastOneExists(hasText(text, substring = true), 10_000)
    /**
     * This is an exact-text match, unlike see.
     */
    private fun gone(text: String) = rule.waitUntilDoesNotExist(hasText(text), 10_000)
    private fun node(text: String) = rule.onNodeWithText(text)
    // Waits until the control is enabled: buttons stay off while the app loads.
    private fun click(text: String) = rule.waitUntilAtLeastOneExists(hasText(text) and isEnabled(), 10_000).run { node(text).performClick() }
    private fun type(label: String, text: String) = node(label).performTextInput(text)
    /**
     * The helper clicks the copy button and then reads the first item of the system clipboard, so
     * the code is the one the app copied.
     */
    private fun copiedCode(): String = click("📋 Копировать").let {
        ApplicationProvider.getApplicationContext<android.content.Context>().getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
    }
    /**
     * This finds the toggle whose sibling carries the text, as a topic's switch sits beside its
     * title.
     */
    private fun switchBeside(text: String) = rule.onNode(isToggleable() and hasAnySibling(hasText(text)))
    /**
     * The helper takes the first slider beside the label and sets its value directly through
     * SetProgress, e.g. 15f for fifteen tasks.
     */
    private fun slide(beside: String, to: Float) = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress) and hasAnySibling(hasText(beside)))[0]
        .performSemanticsAction(SemanticsActions.SetProgress) { it(to) }
    /**
     * Index 1 depends on the order of toggleable nodes on the settings screen; any toggle added
     * above it shifts which one is clicked.
     */
    private fun toggleHelp() = rule.onAllNodes(isToggleable())[1].performClick() // the one after auto difficulty
    /**
     * Holds the parent repository, the child repository and the child id, in that order; it is set
     * only by openSettings.
     */
    private lateinit var family: Triple<MashaRepository, MashaRepository, Int>
    /**
     * Reads the saved settings from the server through the parent's repository, not from the
     * screen.
     */
    private fun saved() = runBlocking { family.first.settings(family.third) }
    /**
     * single fails when no topic, or more than one, has this title.
     */
    private fun topic(title: String) = runBlocking { family.first.allTopics(family.third) }.single { it.title == title }
    /** A parent (the app's session) with Маша on another device, on Маша's settings. */
    private fun openSettings() = run { family = runBlocking { TestServer.family(parentDevice = null, childDevice = "kid") }; TestServer.launch() }.also {
        see("Дети"); click("Дети"); see("Маша"); click("Маша")
        see("⚙️ Настройки обучения"); click("⚙️ Настройки обучения"); see("Задач в")
    }

    @Test
    fun addedChildGetsInvitationThatRenewsAndConnects() {
        runBlocking { TestServer.signInParent(TestServer.repository()) }
        TestServer.launch().use {
            see("Дети"); click("Дети"); type("Имя ребёнка", "Петя"); click("➕ Добавить ребёнка")
            see("Подключение устройства для Петя")
            // assertExists confirms that the copied code is the same one shown on screen.
            val first = copiedCode().also { node(it).assertExists() }
            // The old code must disappear once a new one is issued.
            click("🔄 Новый код"); gone(first)
            val renewed = copiedCode()
            // Connecting another repository with the renewed code shows that the code is valid,
            // and the child's name comes back with it.
            assertEquals("Петя", runBlocking { TestServer.connectChild(TestServer.repository("kid"), renewed) }.displayName)
            click("Закрыть"); gone("Подключение устройства для Петя")
            click("← Все дети"); see("Новый ребёнок")
        }
    }

    @Test
    fun parentRevokesDeviceResetsLearningAndOpensSettings() {
        runBlocking {
            // The parent is registered with a password so that the restart dialog below has one to
            // check.
            val parent = TestServer.repository().apply { register("Мама", TestServer.newEmail(), "пароль-123") }
            TestServer.connectChild(TestServer.repository("kid"), TestServer.addChild(parent).code)
        }
        TestServer.launch().use {
            see("Дети"); click("Дети")
            see("Телефон ребёнка"); see("Последняя активность: сегодня")
            click("Отозвать устройство"); see("Отозвать устройство?"); click("Отозвать")
            gone("Телефон ребёнка")
            see("устройств: 0"); click("Маша")
            // The wrong password must show the error, and the right one restarts learning. The
            // gone check makes sure the error does not stay on screen into the next pass.
            for (password in listOf("неверный", "пароль-123")) {
                see("Начать обучение заново"); click("Начать обучение заново")
                type("Имя ребёнка: Маша", "Маша"); type("Пароль", password)
                // Showing the password swaps the icon's description, so both states are checked.
                rule.onNodeWithContentDescription("Показать пароль").performClick()
                rule.onNodeWithContentDescription("Скрыть пароль").assertExists()
                click("Начать заново"); see(if (password == "неверный") "Неверный пароль" else "Обучение Маша начато заново")
                gone("Неверный пароль")
            }
            click("⚙️ Настройки обучения")
            see("Обучение · Маша"); see("Задач в тренировке")
        }
    }

    @Test
    fun dashboardFollowsSelectedChildAndShowsLiveTraining() {
        runBlocking {
            val (parent, child, childId) = TestServer.family(parentDevice = null, childDevice = "kid")
            TestServer.addChild(parent, "Петя")
            // Маша has a live training before launch, which the dashboard must show at 0 of 10
            // done.
            child.startTraining(childId, null)
        }
        TestServer.launch().use {
            see("Привет, Мама 👋")
            see("Тренировка идёт сейчас"); see("Выполнено 0 из 10")
            // Selecting Петя switches the dashboard; the live-training card must vanish, since
            // only Маша has a training running.
            click("Петя")
            see("Петя · 0 ⭐")
            gone("Тренировка идёт сейчас")
            see("Пора потренироваться")
        }
    }

    @Test
    fun parentWithoutChildrenIsLedToChildren() {
        runBlocking { TestServer.signInParent(TestServer.repository()) }
        TestServer.launch().use {
            // With no children, the home screen offers to add one and leads to the new child form.
            see("Добавьте ребёнка"); click("👶 Добавить ребёнка"); see("Новый ребёнок")
        }
    }

    @Test
    fun settingsAreEditedAndSaved() = openSettings().use {
        // Sets 15 tasks and switches help off.
        slide("Задач в тренировке", 15f); toggleHelp()
        click("На каждую задачу"); click("На всю тренировку"); see("Минут на тренировку")
        // Clicking Сб takes Saturday out, which is why 6 is the only day missing from the expected
        // set.
        click("Сб"); click("Время: 18:00")
        // Scrolls the hour picker to index 7, which Готово turns into 07:00.
        rule.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("18"))).performScrollToIndex(7)
        click("Готово"); see("Время: 07:00")
        click("Часовой пояс: UTC"); click("Asia/Omsk")
        slide("За 15 мин до начала", 25f); see("За 25 мин до начала")
        click("💾 Сохранить"); see("✅ Настройки сохранены")
        // timeMode "total" matches the "На всю тренировку" choice made above.
        val expected = ChildSettings(taskCount = 15, trainingHelpEnabled = false, timeMode = "total", scheduleDays = setOf(1, 2, 3, 4, 5, 7),
            scheduleTime = "07:00", scheduleTimezone = "Asia/Omsk", scheduleAdvanceMinutes = 25)
        assertEquals(expected, saved())
    }

    /** A later online save replaces the queued settings; the parent's sync sends Маша's topic with Петя selected. */
    @Test
    fun offlineEditsArePendingUntilSync() = openSettings().use {
        // Without a connection, the save keeps the subtraction switch and the help toggle on the
        // device.
        TestServer.offline {
            switchBeside("Вычитание").performClick(); toggleHelp()
            click("💾 Сохранить"); see("Нет связи: настройки сохранены на устройстве")
        }
        // The server still has help on, because the queued save has not been sent.
        assertEquals(true, saved().trainingHelpEnabled)
        slide("Задач в тренировке", 15f); click("💾 Сохранить"); see("✅ Настройки сохранены")
        runBlocking { TestServer.addChild(family.first, "Петя") }
        click("Обзор"); see("Петя"); click("Петя"); see("Петя · 0 ⭐")
        // Only the topic toggle is left pending, because the online save took the place of the
        // queued settings.
        click("Профиль"); see("Ждут отправки: 1")
        rule.onNodeWithText("🔄 Синхронизировать сейчас").performScrollTo().performClick(); see("Данные синхронизированы")
        // Help is off and 15 tasks come from the online save, which carried the help switch as it
        // stood on screen; subtraction is off from the queued toggle.
        assertEquals(Triple(false, 15, false), saved().let { Triple(it.trainingHelpEnabled, it.taskCount, topic("Вычитание").enabledForChild) })
    }

    @Test
    fun topicsAreToggledAndCustomTopicCreated() = openSettings().use {
        switchBeside("Вычитание").performClick()
        // The test waits on the server, not the screen, until the toggle has arrived.
        rule.waitUntil(10_000) { !topic("Вычитание").enabledForChild }; see("выключена")
        // Multiplication is added to the preselected addition, as the assertion below expects.
        click("➕ Своя тема"); type("Название", "Мои примеры"); click("× умножение")
        type("Числа от", "2"); type("Числа до", "9"); click("Создать")
        see("своя тема · включена")
        assertEquals(listOf("addition", "multiplication") to (2 to 9), topic("Мои примеры").let { t -> t.operations to (t.minValue to t.maxValue) })
        // Deactivating the topic marks it inactive but keeps it enabled for the child.
        click("Сделать неактивной"); see("своя тема · неактивна · включена")
        click("Сделать активной"); see("своя тема · включена")
    }
}
