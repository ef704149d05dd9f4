package ru.nordadex.game

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Drives the app under Robolectric in real time: the game clocks read the wall clock, so waiting
 * advances both the compose clock and the main looper while real time passes.
 */
fun ComposeTestRule.pump(millis: Long = 16) {
    // The compose clock runs frames and animations; idling the looper runs posted callbacks for
    // the same span.
    mainClock.advanceTimeBy(millis)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}

/** Some node, in any window, holds this text. */
fun ComposeTestRule.shows(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

/** Opens online play from the menu and connects to this address under this name. */
fun ComposeTestRule.signIn(address: String, name: String) {
    onNodeWithText("Онлайн").performClick()
    awaitUntil("the sign-in form") { shows("Адрес сервера") }
    onNodeWithText("Адрес сервера").performTextReplacement(address)
    onNodeWithText("Имя").performTextReplacement(name)
    onNodeWithText("Подключиться").performClick()
}

/**
 * The deadline is wall-clock; each pass pumps 16ms and sleeps 4ms so real time advances too. A
 * condition already true returns at once, apart from waitForIdle.
 */
fun ComposeTestRule.awaitUntil(what: String, timeoutMillis: Long = 60_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        pump()
        Thread.sleep(4)
    }
    waitForIdle()
}

/**
 * Robolectric gives each test a new Application, but the view model factory keeps the first one
 * in a static field, so its models would read the files of an earlier test.
 */
fun forgetEarlierApplication() {
    // Clears the private static "_instance" by reflection, so this depends on that field name.
    androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply {
        isAccessible = true
        set(null, null)
    }
}
