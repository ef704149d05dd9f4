/*
 * Drives the main menu of MainActivity. The first test opens each entry, checks a text of the
 * screen it leads to, returns to the menu and at last leaves through the entry that finishes the
 * activity. The second test turns the second settings switch off and checks that it stays off
 * after the activity is recreated.
 */
package ru.nordadex.game

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land")
class MenuTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Runs in the constructor, so it runs before the rule launches MainActivity for the test.
     */
    init {
        forgetEarlierApplication()
    }

    /**
     * Back goes through the activity's dispatcher on the UI thread, and waitForIdle lets the menu
     * settle before the next lookup.
     */
    private fun back() {
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    private fun opens(entry: String, shows: String) {
        compose.onNodeWithText(entry).performScrollTo().performClick()
        // substring = true lets the expected text be part of a longer label.
        compose.onNodeWithText(shows, substring = true).assertExists()
        back()
        compose.onNodeWithText("Играть").assertIsDisplayed()
    }

    @Test
    fun eachEntryOpensItsScreenAndBackReturnsToTheMenu() {
        compose.onNodeWithText("Играть").assertIsDisplayed()
        opens("Играть", "Сложность ботов")
        opens("Правила", "Колода")
        opens("Об игре", "Версия 0.9.70")
        opens("Настройки", "Фоновая музыка")
        opens("Онлайн", "Адрес сервера")
        opens("Достижения", "Войдите в онлайн")
        compose.onNodeWithText("Обучение").performClick()
        compose.awaitUntil("the first lesson") { compose.shows("Давай сыграем") }
        compose.onNodeWithText("Выйти").performClick()
        compose.onNodeWithText("Играть").assertIsDisplayed()
        compose.onNodeWithText("Выход").performScrollTo().performClick()
        assertTrue(compose.activity.isFinishing)
    }

    @Test
    fun aSettingIsKeptWhenTheActivityIsRecreated() {
        compose.onNodeWithText("Настройки").performScrollTo().performClick()
        // The switches are effects, music and vibration, in that order.
        fun music() = compose.onAllNodes(isToggleable())[1]
        // music() looks the node up anew on each call, so after recreate it reads the switch of
        // the new composition; index 1 relies on the switch order stated above.
        music().assertIsOn().performClick()
        music().assertIsOff()
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("Фоновая музыка").assertExists()
        music().assertIsOff()
    }
}
