/*
 * Drives the online lobby through MainActivity against a StandInGameServer. In one test, two
 * players meet in a closed room by its code, and their readiness starts a session. In the other, a
 * refused address and a wrong room code each show their message. The second player is a separate
 * OnlineLobbyModel on its own profile file, driven by calls while the first player is driven
 * through the screen.
 */
package ru.nordadex.game.online

import android.app.Application
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.nordadex.game.MainActivity
import ru.nordadex.game.awaitUntil
import ru.nordadex.game.shows
import ru.nordadex.game.signIn
import ru.nordadex.game.forgetEarlierApplication
import ru.nordadex.game.protocol.LobbyBody
import ru.nordadex.game.stubs.StandInGameServer

/** Drives the lobby through HatoApp against the stand-in game server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land")
class OnlineLobbyScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val server = StandInGameServer()

    init {
        forgetEarlierApplication()
    }

    @After
    fun stop() = server.close()

    /**
     * Each call fetches the OnlineLobbyModel kept by the activity, and every check on the first
     * player goes through it.
     */
    private fun model() = ViewModelProvider(compose.activity)[OnlineLobbyModel::class.java]

    @Test
    fun twoPlayersMeetInARoomByItsCodeAndTheSessionStarts() {
        compose.signIn(server.endpoint, "Аня")
        compose.awaitUntil("the lobby") { compose.shows("Аня · бубышки: 20") }
        compose.onNodeWithText("Создать комнату").performClick()
        // The click on "Закрытая комната" follows the one on "Создать комнату", and the room it
        // gives is joined by code below.
        compose.onNodeWithText("Закрытая комната").performClick()
        compose.awaitUntil("the room") { model().snapshot?.room != null }
        val code = model().snapshot!!.room!!.code
        assertTrue(compose.shows("Комната $code"))
        // A second player, with a profile of their own, joins by the code.
        val app = compose.activity.application as Application
        val second = OnlineLobbyModel(app, AndroidProfileStore(app, "online-second.bin"))
        compose.awaitUntil("the second model") { second.initialized }
        second.connect(server.endpoint, "Боря")
        compose.awaitUntil("the second player") { second.snapshot != null && !second.busy }
        second.act(LobbyBody.JoinRoom(code))
        // The first player's screen must list the second player as a member who is not yet ready.
        compose.awaitUntil("the second member") { compose.shows("Боря · не готов") }
        second.act(LobbyBody.SetReady(true))
        compose.onNodeWithText("Готов").performClick()
        // Both ready: the session starts and the table opens.
        compose.awaitUntil("the table") { compose.shows("Определяем первый ход") || compose.shows("Раздаём карты") }
        assertTrue(model().snapshot!!.room!!.sessionId != null)
        // Two members and three bots make a table of five seats, as one member with four bots does
        // in OnlineLobbyModelTest.
        assertEquals(3, model().snapshot!!.room!!.bots.size)
    }

    @Test
    fun aWrongCodeAndARefusedAddressGiveTheirMessages() {
        compose.signIn("http://example.org/", "Аня")
        compose.awaitUntil("the refusal") { compose.shows("Нужен адрес HTTPS. Локальный HTTP доступен только для проверки.") }
        // The form stays open after the refusal with the name kept: only the address is replaced,
        // and the lobby then greets "Аня".
        compose.onNodeWithText("Адрес сервера").performTextReplacement(server.endpoint)
        compose.onNodeWithText("Подключиться").performClick()
        compose.awaitUntil("the lobby") { compose.shows("Аня · бубышки: 20") }
        compose.onNodeWithText("Войти по коду").performClick()
        // No room has this code, so the join is answered with the not-found message.
        compose.onNodeWithText("Код комнаты").performTextReplacement("NOPE1")
        compose.onNodeWithText("Войти").performClick()
        compose.awaitUntil("the message") { compose.shows("Комната не найдена. Проверьте код.") }
    }
}
