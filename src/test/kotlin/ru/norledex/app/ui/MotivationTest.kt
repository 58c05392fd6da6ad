/*
 * Walks through rewards and stars via MainActivity. A parent adds a reward, adds stars by hand,
 * confirms the child's request and zeroes the balance. A child asks for a reward that the parent
 * set up beforehand. Setup and the child's request go through repositories in runBlocking, while
 * the screen is checked by text with the looper-idling helpers.
 */
package ru.norledex.app.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.norledex.app.TestServer

/** J10 through MainActivity: the parent's rewards and stars, the child's request. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2400dp")
class MotivationTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private fun see(text: String) = rule.see(text)
    private fun click(text: String) = rule.click(text)
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextInput(text)

    @Test
    fun parentCreatesRewardAdjustsConfirmsAndResetsStars() {
        val (_, child, childId) = runBlocking { TestServer.family(parentDevice = null, childDevice = "kid") }
        TestServer.launch().use {
            see("Маша · "); click("Мотивация")
            see("Добавить желание"); click("Добавить желание")
            // The reward gets a target of 5 and a price of 5 stars.
            type("Название", "Велосипед"); type("Цель", "5"); type("Цена в звёздах", "5"); click("Добавить")
            see("0 из 5 ⭐ • цена 5 ⭐")
            click("Исправить звёзды")
            type("Сколько звёзд (например, 5 или -3)", "8"); type("Причина", "За уборку"); click("Сохранить")
            // The manual +8 is listed with its reason.
            see("За уборку"); see("+8 ⭐")
            // The child requests the single reward from its own repository while the parent's
            // screen is open.
            runBlocking { child.requestReward(child.rewards(childId).single().id) }
            // The tab is reopened before looking for the request.
            click("Обзор"); see("Мотивация"); click("Мотивация")
            see("Подтвердить"); click("Подтвердить")
            // 8 stars minus the price of 5 leaves 3.
            see("✅ Получена"); see("Награда «Велосипед»"); see("Маша · 3 ⭐")
            click("Обнулить звёзды ребёнка"); see("Обнулить звёзды?"); click("Обнулить")
            // Once zeroed, the reset control reads this text, is disabled, and the balance shows
            // 0.
            see("Баланс уже равен нулю")
            rule.onNodeWithText("Баланс уже равен нулю").assertIsNotEnabled()
            rule.onNodeWithText("0").assertExists()
        }
    }

    @Test
    fun childRequestsReachableReward() {
        runBlocking {
            val (parent, _, childId) = TestServer.family(childDevice = null)
            parent.createRewards(setOf(childId), "Мороженое", "stars", 3, 0, false)
            // Stars are granted to the child before launch, so the reward is within reach when the
            // app opens.
            parent.adjustStars(childId, 3, "Подарок")
        }
        TestServer.launch().use {
            see("Награда ждёт тебя"); click("🎁 Открыть награды")
            see("Мороженое"); click("🎁 Попросить награду")
            // After the request, the reward waits for the parent's confirmation.
            see("⏳ Ждём подтверждения родителя")
        }
    }
}
