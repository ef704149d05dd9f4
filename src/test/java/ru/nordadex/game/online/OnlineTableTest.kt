/*
 * Plays at the online table through MainActivity against a fast StandInGameServer. A round is
 * played out with a quick-chat phrase along the way, then followed into the next round and its
 * results. A card played while the server is paused is sent once it resumes, and a player joining
 * a running session gets the observer view. The table is driven by clicks, and its state is read
 * from the OnlineLobbyModel's current presentation snapshot.
 */
package ru.nordadex.game.online

import android.app.Application
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import org.junit.After
import org.junit.Assert.assertNull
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
import ru.nordadex.game.label
import ru.nordadex.game.protocol.DecisionKind
import ru.nordadex.game.protocol.LobbyBody
import ru.nordadex.game.rules.GamePhase
import ru.nordadex.game.rules.HatoDeck
import ru.nordadex.game.stubs.StandInGameServer

/** The online table through HatoApp against the stand-in game server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land")
class OnlineTableTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val server = StandInGameServer(fast = true)

    init {
        forgetEarlierApplication()
    }

    @After
    fun stop() = server.close()

    private fun model() = ViewModelProvider(compose.activity)[OnlineLobbyModel::class.java]
    /**
     * Stays null until a presentation exists, which marks that the table has opened.
     */
    private fun view() = model().presentation?.current?.snapshot


    private fun signIn() {
        compose.signIn(server.endpoint, "Аня")
        compose.awaitUntil("the lobby") { compose.shows("Аня · бубышки") }
    }

    /**
     * Sets up a closed room with this player alone, marks the player ready, and waits until the
     * table has a snapshot.
     */
    private fun sitDown() {
        signIn()
        compose.onNodeWithText("Создать комнату").performClick()
        compose.onNodeWithText("Закрытая комната").performClick()
        compose.awaitUntil("the room") { compose.shows("Готов") }
        compose.onNodeWithText("Готов").performClick()
        compose.awaitUntil("the table") { view() != null }
    }

    /** Plays the own decision the way a player taps it; false when there is none to play now. */
    private fun playOwnDecision(): Boolean {
        val view = view() ?: return false
        val decision = ownDecision(view, model().serverNow()) ?: return false
        // A running request means the last tap is still being answered, so false lets the caller
        // simply try again later.
        if (model().busy) return false
        compose.waitForIdle()
        // A card decision maps to the deck card of the first id offered; a participation decision
        // has no card and is answered with "Играть".
        when (decision.kind) {
            DecisionKind.PLAY_CARD -> HatoDeck.cards.single { it.id == view.ownHandCardIds.first() }
            DecisionKind.CHOOSE_CAPTURE -> HatoDeck.cards.single { it.id == view.ownCaptureChoiceIds.first() }
            DecisionKind.PARTICIPATION -> null
        }?.let { card ->
            // The table may be a frame behind the model: then the card is tried again later.
            val nodes = compose.onAllNodes(hasContentDescription(card.label()) and hasClickAction() and isEnabled())
            if (nodes.fetchSemanticsNodes().isEmpty()) return false
            nodes[0].performClick()
        } ?: compose.onNodeWithText("Играть").performClick()
        // true is returned only after the answer arrives, so a caller that loops on this does not
        // tap twice for one decision.
        compose.awaitUntil("the receipt") { !model().busy }
        return true
    }

    @Test
    fun playsChatsSeesTheSettlementAndItsResultsAndLeavesToTheLobby() {
        sitDown()
        compose.awaitUntil("the own turn") { view()?.let { ownDecision(it, model().serverNow()) }?.kind == DecisionKind.PLAY_CARD }
        val before = view()!!
        playOwnDecision()
        compose.awaitUntil("the accepted card") { view()!!.ownHandCardIds.size < before.ownHandCardIds.size }
        // The store built without a file name must hold no pending game once the card has been
        // accepted.
        assertNull(AndroidProfileStore(compose.activity.application).load()!!.pendingGame)
        // Quick chat: a phrase sent shows as the player's bubble.
        compose.awaitUntil("the chat") { model().chatReady() }
        compose.onNodeWithContentDescription("Быстрый чат").performClick()
        compose.onNodeWithText("Пахато").performClick()
        compose.awaitUntil("the bubble") { compose.onAllNodesWithContentDescription("Аня говорит: Пахато").fetchSemanticsNodes().isNotEmpty() }
        // The round is played out to its settlement.
        compose.awaitUntil("the settlement", timeoutMillis = 240_000) {
            playOwnDecision()
            view()?.phase in setOf(GamePhase.SCORE, GamePhase.COLLECT, GamePhase.DISTRIBUTE, GamePhase.READY)
        }
        compose.awaitUntil("the settlement screen") { compose.shows("Кон 1 ·") || compose.shows("Бубышки") }
        compose.awaitUntil("the next round", timeoutMillis = 60_000) { view()?.round == 2 }
        compose.onNodeWithText("Итоги").performClick()
        compose.awaitUntil("the results") { compose.shows("Итоги кона 1") }
        compose.onNodeWithText("Закрыть").performClick()
        compose.onNodeWithText("Выйти").performClick()
        // After the first click a second node with the text "Выйти" exists, and that one is
        // clicked; the lobby then shows "К столу".
        compose.onAllNodesWithText("Выйти")[1].performClick()
        compose.awaitUntil("the lobby") { compose.shows("К столу") }
    }

    @Test
    fun theReconnectNoticeShowsAndThePendingCommandIsSentOnceTheServerAnswers() {
        sitDown()
        compose.awaitUntil("the own turn") { view()?.let { ownDecision(it, model().serverNow()) }?.kind == DecisionKind.PLAY_CARD }
        val before = view()!!
        // The server is paused before the play, so the card is sent while no answer can come.
        server.pause()
        playOwnDecision()
        compose.awaitUntil("the reconnect notice") { compose.shows("Восстанавливаем соединение") }
        // The expression is null unless the hand has already shrunk, so this asserts the card has
        // not been applied while the server is paused.
        assertNull(model().presentation?.current?.snapshot?.ownHandCardIds?.takeIf { it.size < before.ownHandCardIds.size })
        server.resume()
        compose.awaitUntil("the restored connection") { compose.shows("Соединение восстановлено") }
        compose.awaitUntil("the card sent") { view()!!.ownHandCardIds.size < before.ownHandCardIds.size }
        // Once the card has gone through, the stored pending game must be cleared.
        assertNull(AndroidProfileStore(compose.activity.application).load()!!.pendingGame)
    }

    @Test
    fun aPlayerWaitingForASeatSeesTheObserverView() {
        // Another player starts a session; this one joins its room while it runs.
        val app = compose.activity.application as Application
        // The host is a second OnlineLobbyModel with its own profile file, driven only by calls.
        val host = OnlineLobbyModel(app, AndroidProfileStore(app, "online-host.bin"))
        compose.awaitUntil("the host") { host.initialized }
        host.connect(server.endpoint, "Боря")
        compose.awaitUntil("the host's lobby") { host.snapshot != null && !host.busy }
        host.act(LobbyBody.CreateRoom)
        compose.awaitUntil("the host's room") { host.snapshot?.room != null && !host.busy }
        host.act(LobbyBody.SetReady(true))
        // The host, alone and ready, starts the session before this player arrives, so the join
        // finds it running.
        compose.awaitUntil("the session") { host.snapshot?.room?.sessionId != null }
        signIn()
        compose.onNodeWithText("Войти по коду").performClick()
        compose.onNodeWithText("Код комнаты").performTextReplacement(host.snapshot!!.room!!.code)
        compose.onNodeWithText("Войти").performClick()
        // Both the model's observer snapshot and the "Покинуть" button are required, and the
        // host's name then has to show among the seats.
        compose.awaitUntil("the observer view") { model().observerSnapshot != null && compose.shows("Покинуть") }
        compose.awaitUntil("the seats") { compose.shows("Боря") }
    }
}
