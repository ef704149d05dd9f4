/*
 * Tests ServerGameReducer as plain functions on a CommandSession, with time passed in as numbers.
 * A session of one human and four bots is created from a seeded LocalGame and moved on by advance
 * at chosen times. receive answers each command with a receipt. The tests cover the deal up to the
 * human's turn, the command journal, the turn deadline and the reseat vote.
 */
package ru.nordadex.game.protocol

import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.nordadex.game.rules.BotDifficulty
import ru.nordadex.game.rules.GamePhase
import ru.nordadex.game.rules.LocalGame

class ServerGameReducerTest {
    private val human = GamePlayer("p-1", "Аня")
    /**
     * The four fillers b-0 to b-3 are named "Бот 2" to "Бот 5" by it + 2, and with the human they
     * make five players.
     */
    private val fillers = List(4) { GamePlayer("b-$it", "Бот ${it + 2}", PlayerKind.BOT) }
    private var now = 1_000L

    /**
     * Random(9) seeds the LocalGame, so its shuffles repeat from run to run.
     */
    private fun created() =
        ServerGameReducer.create("s-1", listOf(human) + fillers, LocalGame.new(BotDifficulty.MEDIUM, now, random = Random(9)), now, 42)

    /**
     * done is tested before each step, so a start that already satisfies it comes back as is.
     * Otherwise time moves by step, 1,000 ms by default, up to 20,000 times, which is 20,000,000
     * ms of game time, before the phase reached is reported.
     */
    private fun advanceUntil(start: CommandSession<ServerGameState>, step: Long = 1_000, done: (CommandSession<ServerGameState>) -> Boolean): CommandSession<ServerGameState> {
        var session = start
        repeat(20_000) {
            if (done(session)) return session
            now += step
            session = ServerGameReducer.advance(session, now)
        }
        throw AssertionError("stuck in ${session.game.local.phase}")
    }

    /**
     * The command carries the open decision's turnId, or null when none is open, which ties it to
     * that turn.
     */
    private fun command(session: CommandSession<ServerGameState>, id: String, body: CommandBody) =
        GameCommand(session.sessionId, id, session.decision?.turnId, body)

    private fun atOwnTurn() = advanceUntil(created()) { it.decision?.kind == DecisionKind.PLAY_CARD }

    @Test
    fun aSessionWithFillerBotsDealsAndOpensTheHumansTurn() {
        val session = atOwnTurn()
        assertEquals(setOf("p-1") + fillers.map { it.playerId }, session.players.map { it.playerId }.toSet())
        assertEquals("p-1", session.decision!!.playerId)
        val snapshot = ServerGameReducer.snapshot(session, "p-1", now)
        assertEquals(4, snapshot.ownHandCardIds.size)
        // The human's frames are kept for the events feed; bots have none.
        assertEquals(setOf("p-1"), session.game.presentation.keys)
        // A cursor holding only the session id has seen nothing, so the feed starts with a reset
        // and ends at the current revision.
        val feed = GamePresentationProjector.feed(session, "p-1", PresentationCursor("s-1"), now)
        assertTrue(feed.reset)
        assertEquals(session.revision, feed.latest.snapshot.revision)
    }

    @Test
    fun aCommandIsAppliedOnceAndItsRepeatIsAnsweredFromTheJournal() {
        val session = atOwnTurn()
        val card = ServerGameReducer.snapshot(session, "p-1", now).ownHandCardIds.first()
        val play = command(session, "a-1", CommandBody.PlayCard(card))
        val first = ServerGameReducer.receive(session, "p-1", play, now)
        assertTrue(first.receipt.accepted)
        assertEquals(session.revision + 1, first.receipt.revision)
        val again = ServerGameReducer.receive(first.session, "p-1", play, now + 10)
        assertTrue(again.replayed)
        assertEquals(first.receipt, again.receipt)
        assertEquals(first.session.revision, again.session.revision)
        // The same id with another body is refused instead of replayed.
        val reused = ServerGameReducer.receive(first.session, "p-1", play.copy(body = CommandBody.LeaveSession), now + 20)
        assertEquals(CommandError.ACTION_ID_REUSED, reused.receipt.error)
        // A bot's identity and a stranger are refused.
        assertEquals(CommandError.BOT_IDENTITY, ServerGameReducer.receive(session, "b-0", play, now).receipt.error)
        assertEquals(CommandError.NOT_A_MEMBER, ServerGameReducer.receive(session, "x", play, now).receipt.error)
    }

    @Test
    fun theTurnMovesOnAtItsDeadline() {
        val session = atOwnTurn()
        val window = session.decision!!
        val before = ServerGameReducer.advance(session, window.hardDeadlineServerMillis - 1_000)
        assertEquals(GamePhase.TURN, before.game.local.phase)
        val after = ServerGameReducer.advance(before, window.hardDeadlineServerMillis + 1)
        // Past the deadline the old window is gone and p-1 is marked as bot-assisted; a card sent
        // under the old turn's id is then refused as late.
        assertFalse(after.game.local.phase == GamePhase.TURN && after.decision == window)
        assertTrue("p-1" in after.game.botAssistedPlayers)
        val card = ServerGameReducer.snapshot(session, "p-1", now).ownHandCardIds.first()
        val late = ServerGameReducer.receive(after, "p-1", command(session, "late", CommandBody.PlayCard(card)), window.hardDeadlineServerMillis + 2)
        assertFalse(late.receipt.accepted)
    }

    @Test
    fun anAcceptedReseatVoteSeatsTheTableAnew() {
        // Steps of 4,000 ms reach the READY phase with no notices left, where a reseat proposal is
        // accepted.
        val ready = advanceUntil(created(), step = 4_000) { it.game.local.phase == GamePhase.READY && it.game.local.notices.isEmpty() }
        val proposed = ServerGameReducer.receive(ready, "p-1", GameCommand("s-1", "r-1", null, CommandBody.ProposeReseat), now)
        assertTrue(proposed.receipt.accepted)
        val ballot = proposed.session.game.reseatBallot!!
        assertEquals(ReseatStatus.OPEN, ballot.status)
        assertEquals(listOf("p-1"), ballot.voterIds)
        // p-1 is the only voter, so one yes vote is enough to accept.
        val voted = ServerGameReducer.receive(proposed.session, "p-1", GameCommand("s-1", "r-2", null, CommandBody.VoteReseat(ballot.ballotId, true)), now + 1)
        assertEquals(ReseatStatus.ACCEPTED, voted.session.game.reseatBallot!!.status)
        val reseated = ServerGameReducer.advance(voted.session, now + 2)
        assertEquals(ReseatStatus.APPLIED, reseated.game.reseatBallot!!.status)
        assertEquals(ready.game.local.round + 1, reseated.game.local.round)
        assertEquals(GamePhase.ORDER, reseated.game.local.phase)
        // A second vote on the closed ballot is refused.
        val repeat = ServerGameReducer.receive(voted.session, "p-1", GameCommand("s-1", "r-3", null, CommandBody.VoteReseat(ballot.ballotId, false)), now + 3)
        assertEquals(CommandError.ILLEGAL_ACTION, repeat.receipt.error)
    }
}
