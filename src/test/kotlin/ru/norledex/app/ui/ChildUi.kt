package ru.norledex.app.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowLooper.shadowMainLooper
import ru.norledex.app.MainActivity
import ru.norledex.app.TestServer
import ru.norledex.app.data.ChildSettings

/** A parent and a child (named Маша) with these settings; the child's session is the app's own. */
internal fun childFamily(settings: ChildSettings) = runBlocking {
    TestServer.family().also { (parent, _, childId) -> parent.saveSettings(childId, settings) }
}

/** Launches MainActivity after the test signed in; closes it afterwards. */
class AppRule : ExternalResource() {
    private var scenario: ActivityScenario<MainActivity>? = null
    fun launch() = TestServer.launch().also { scenario = it }
    override fun after() { scenario?.close() }
}

/** Waits for an enabled node with this text. */
internal fun ComposeTestRule.waitText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodes(hasText(text, substring) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }

internal fun ComposeTestRule.tap(text: String, substring: Boolean = false) {
    waitText(text, substring)
    onAllNodes(hasText(text, substring) and isEnabled())[0].apply { runCatching { performScrollTo() } }.performClick()
}

/** Waits for a node containing this text, running what the app posted to the main looper meanwhile. */
internal fun ComposeTestRule.see(text: String) = waitUntil(10_000) { shadowMainLooper().idle(); onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

/** Clicks the control once it is enabled: buttons stay off while the app loads. */
internal fun ComposeTestRule.click(text: String) {
    waitUntil(10_000) { shadowMainLooper().idle(); onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    onNodeWithText(text).performClick()
}

/** The question of the task on screen ("7 + 5 = ?"). */
internal fun ComposeTestRule.question(): String {
    waitText(" = ?", substring = true)
    return onAllNodes(hasText(" = ?", substring = true))[0].fetchSemanticsNode().config[SemanticsProperties.Text][0].text
}

internal fun ComposeTestRule.answer(value: Int) {
    waitText("Ответ")
    onNodeWithText("Ответ").performTextInput("$value")
    tap("Ответить")
}

/** Waits for a metric card: its value above its label. */
internal fun ComposeTestRule.waitMetric(value: String, label: String) =
    waitUntil(10_000) { onAllNodes(hasText(label) and hasAnySibling(hasText(value))).fetchSemanticsNodes().isNotEmpty() }
