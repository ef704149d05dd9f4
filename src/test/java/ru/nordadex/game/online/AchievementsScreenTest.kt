/*
 * Walks the achievements screen with a signed-in player against a StandInGameServer. The list
 * loads, and the filter "Можно получить" leaves only claimable entries. An entry opens its
 * details, and claiming its tier is refused while the player's game runs but accepted once the
 * player has left the room. Room and readiness changes go straight through OnlineLobbyModel.act,
 * while the screen is driven only by clicks.
 */
package ru.nordadex.game.online

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import org.junit.After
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

/** The achievements screen through HatoApp against the stand-in server's catalogue. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp-land")
class AchievementsScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val server = StandInGameServer()

    init {
        forgetEarlierApplication()
    }

    @After
    fun stop() = server.close()

    /**
     * Each call fetches the OnlineLobbyModel kept by the activity, so the test reads the
     * activity's model rather than an instance of its own.
     */
    private fun model() = ViewModelProvider(compose.activity)[OnlineLobbyModel::class.java]

    @Test
    fun theListLoadsFiltersOpensDetailsAndATierIsClaimedOnceTheServerAllowsIt() {
        compose.signIn(server.endpoint, "Аня")
        compose.awaitUntil("the lobby") { compose.shows("Аня · бубышки: 20") }
        // A room is needed first, because readiness in it below starts the game during which the
        // claim is refused.
        model().act(LobbyBody.CreateRoom)
        compose.awaitUntil("the room") { model().snapshot?.room != null && !model().busy }
        compose.onNodeWithText("Назад").performClick()
        compose.onNodeWithText("Достижения").performClick()
        compose.awaitUntil("the list") { compose.shows("Знакомство") && compose.shows("Кон за коном") && compose.shows("Собиратель") }
        compose.onNodeWithText("Можно получить").performClick()
        compose.awaitUntil("the filter") { !compose.shows("Кон за коном") }
        assertTrue(compose.shows("Знакомство"))
        // While a game of the player runs, the server refuses the claim.
        model().act(LobbyBody.SetReady(true))
        // With the player alone in the room, readiness is enough for a session id to appear.
        compose.awaitUntil("the game") { model().snapshot?.room?.sessionId != null && !model().busy }
        compose.onNodeWithText("Знакомство").performClick()
        compose.awaitUntil("the details") { compose.shows("Войти в онлайн") && compose.shows("Прогресс: 1 / 1") && compose.shows("Можно получить") }
        compose.onNodeWithContentDescription("Забрать 20 бубышек").performClick()
        compose.awaitUntil("the refusal") { compose.shows("Награду сейчас получить нельзя") }
        // Out of the game, the tier is claimed and shows as received.
        model().act(LobbyBody.LeaveRoom)
        compose.awaitUntil("the lobby without a room") { model().snapshot?.room == null && !model().busy }
        compose.onNodeWithContentDescription("Забрать 20 бубышек").performClick()
        compose.awaitUntil("the received tier") { compose.shows("Все награды получены") && compose.shows("Получено") }
        assertTrue(model().achievements!!.entries.single { it.id == "welcome" }.tiers.all { it.claimed })
        // The balance was 20 at sign-in and the tier pays 20, so at least 20 + 20 = 40 must show.
        assertTrue(model().achievements!!.balance >= 40)
    }
}
