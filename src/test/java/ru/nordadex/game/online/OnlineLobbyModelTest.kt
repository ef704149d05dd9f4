/*
 * Tests OnlineLobbyModel without a screen, against a fast StandInGameServer. One test signs in,
 * creates a room, starts a session and answers the first own decision. The other checks the
 * messages for a blank or malformed name, a plain HTTP address and an unreachable server. Profiles
 * are kept by AndroidProfileStore in named files, which the tests read back.
 */
package ru.nordadex.game.online

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.nordadex.game.protocol.CommandBody
import ru.nordadex.game.protocol.DecisionKind
import ru.nordadex.game.protocol.LobbyBody
import ru.nordadex.game.stubs.StandInGameServer

@RunWith(RobolectricTestRunner::class)
class OnlineLobbyModelTest {
    private val server = StandInGameServer(fast = true)
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun stop() = server.close()

    /**
     * The file name picks the profile store, so each test's model keeps its profile apart from the
     * other's.
     */
    private fun model(file: String = "online-test.bin") = OnlineLobbyModel(app, AndroidProfileStore(app, file))

    /**
     * Polls the condition, idling the main Looper between tries so that posted work runs, with a
     * 20 ms pause each round. Past 60,000 ms the check fails and names the awaited thing, after
     * about 3,000 rounds at most. The condition is tested before the deadline, so one that holds
     * late still passes.
     */
    private fun await(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * A request counts as done when the model is initialised and no longer busy, and each connect
     * below is followed by this.
     */
    private fun OnlineLobbyModel.settle() = await("the request") { !busy && initialized }

    @Test
    fun connectsCreatesARoomStartsTheSessionAndPlaysACommand() {
        val model = model()
        model.settle()
        model.connect(server.endpoint, "Аня")
        await("the lobby") { model.snapshot != null }
        assertEquals("Аня", model.snapshot!!.self.name)
        assertTrue(model.hasProfile)
        model.act(LobbyBody.CreateRoom)
        await("the room") { model.snapshot?.room != null }
        assertEquals(1, model.snapshot!!.room!!.members.size)
        model.act(LobbyBody.SetReady(true))
        await("the session") { model.snapshot?.room?.sessionId != null }
        // One member and four bots make five seats in all.
        assertEquals(4, model.snapshot!!.room!!.bots.size)
        model.onForegroundChanged(true)
        // Polling as the table does, until the player's own decision opens.
        await("a decision") {
            // pollGame is called only while no request runs; the wait ends when the current
            // presentation snapshot holds a decision of the player at the server's time.
            if (!model.busy) model.pollGame()
            model.presentation?.current?.snapshot?.let { ownDecision(it, model.serverNow()) } != null
        }
        val view = model.presentation!!.current.snapshot
        val decision = ownDecision(view, model.serverNow())!!
        model.actGame(
            when (decision.kind) {
                DecisionKind.PARTICIPATION -> CommandBody.Participate(true)
                DecisionKind.PLAY_CARD -> CommandBody.PlayCard(view.ownHandCardIds.first())
                DecisionKind.CHOOSE_CAPTURE -> CommandBody.ChooseCapture(view.ownCaptureChoiceIds.first())
            },
        )
        await("the receipt") { model.presentation!!.current.snapshot.revision > view.revision && !model.busy }
        assertNull(model.error)
        // Once the receipt is in, the stored profile must hold no pending game.
        assertNull(AndroidProfileStore(app, "online-test.bin").load()!!.pendingGame)
        // A played card that leaves a capture to choose keeps the turn's window with another kind.
        assertNotEquals(decision, model.presentation!!.current.snapshot.decision)
    }

    @Test
    fun aRejectedNameAndAnUnreachableServerGiveTheirMessages() {
        val model = model("online-names.bin")
        model.settle()
        model.connect(server.endpoint, "  ")
        model.settle()
        assertEquals("Введите имя.", model.error)
        model.connect(server.endpoint, "Аня\tБоря")
        model.settle()
        assertEquals("Уберите из имени переносы строк и служебные символы.", model.error)
        model.connect("http://example.org/", "Аня")
        model.settle()
        assertEquals("Нужен адрес HTTPS. Локальный HTTP доступен только для проверки.", model.error)
        assertNull(model.snapshot)
        // The port is read before close, so the last address points at where the server was
        // listening; unlike example.org, this local HTTP address passes the HTTPS check and fails
        // on the connection instead.
        val port = server.port
        server.close()
        model.connect("http://127.0.0.1:$port/", "Аня")
        model.settle()
        assertEquals("Нет связи с сервером. Повторяем подключение…", model.error)
        assertTrue(model.reconnecting)
        assertNotNull(AndroidProfileStore(app, "online-names.bin").load())
    }
}
