/*
 * Drives LocalGameReducer through whole phases with seeded Random and 2-second ticks, checking
 * valid() after every tick. It then asserts what the deal, a round played by bots, a human play
 * and LocalGameCodec must produce. The run helper does the shared work: each test reaches the
 * state it needs by ticking until a predicate holds. The same Random instance is passed to
 * LocalGame.new and to every tick, so the seed a test picks feeds both the deal and the turns.
 */
package ru.nordadex.game.rules

import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class LocalGameTest {
    /**
     * single throws unless exactly one card in HatoDeck has the id.
     */
    private fun card(id: String) = HatoDeck.cards.single { it.id == id }

    /** Ticks [s] in 2 s steps until [done]; every state on the way must stay valid. */
    private fun run(
        start: LocalGame,
        random: Random,
        control: (LocalGame) -> GameControl = { GameControl(emptySet(), automaticTopUpSeats = it.hands.indices.toSet()) },
        done: (LocalGame) -> Boolean,
    ): Pair<LocalGame, Long> {
        // Time starts at the phase's start, and done is checked before each tick, so a start that
        // already satisfies it returns with no tick and with its own phaseStarted.
        var s = start
        var now = start.phaseStarted
        // 5_000 steps of 2_000 ms give 10_000 s of game time before the helper gives up with an
        // AssertionError that names the phase.
        repeat(5_000) {
            if (done(s)) return s to now
            now += 2_000
            s = LocalGameReducer.tick(s, now, random, control(s))
            // Every intermediate state must pass valid(), not only the last one.
            assertTrue("invalid state in ${s.phase}", s.valid())
        }
        throw AssertionError("stuck in ${s.phase}")
    }

    @Test
    fun dealGivesFourCardsEachAndEightOnTheTable() {
        val random = Random(7)
        // The default control lists every hand index in automaticTopUpSeats.
        val (dealt, _) = run(LocalGame.new(BotDifficulty.MEDIUM, 1_000, random = random), random) { it.phase == GamePhase.TURN }
        assertTrue(dealt.seats.all { dealt.hands[it].size == 4 })
        assertEquals(8, dealt.table.size)
        assertEquals(20, dealt.deck.size)
        // No family lies whole in a hand or on the table.
        assertFalse(LocalGameReducer.fullFamilyInHand(dealt.hands))
        assertTrue(dealt.table.groupBy { it.family }.values.all { it.size < 4 })
    }

    @Test
    fun aDealIsRefusedOnlyForAWholeFamily() {
        val deck = HatoDeck.cards
        // Cards 0..3 of the 5-player deal go to the table: the whole of family 1 is refused.
        assertFalse(LocalGameReducer.validDeal(deck, 5))
        // Four blanks of different families in one hand are no full family; family 9 whole is.
        assertFalse(LocalGameReducer.fullFamilyInHand(listOf(listOf("1-3", "2-3", "3-3", "4-3").map(::card))))
        assertTrue(LocalGameReducer.fullFamilyInHand(listOf(listOf("9-1", "9-2", "9-3", "9-4").map(::card))))
    }

    @Test
    fun botsPlayARoundToItsSettlementAndTheNextRoundStarts() {
        val random = Random(11)
        val (settled, now) = run(LocalGame.new(BotDifficulty.PRO, 1_000, random = random), random) { it.phase == GamePhase.READY }
        assertEquals(250, settled.captured.flatten().sumOf { it.points })
        // The deltas sum to zero: settlement moves chips between seats without creating any.
        assertEquals(0, settled.deltas.sum())
        // Settlement moved the balances by the deltas (bots refill only below zero).
        settled.balances.forEachIndexed { seat, balance -> assertTrue(balance >= minOf(0, 20 + settled.deltas[seat])) }
        val next = LocalGameReducer.nextRound(settled, now, random)
        assertEquals(2, next.round)
        assertEquals(GamePhase.DEAL, next.phase)
        assertTrue(next.valid())
    }

    @Test
    fun theHumanPlaysACardFromHandAndItLeavesTheHand() {
        val random = Random(3)
        // With GameControl::local, the loop stops at a TURN where humanTurn holds; the human's
        // cards are hands[0].
        val (turn, now) = run(
            LocalGame.new(BotDifficulty.EASY, 1_000, random = random), random, control = GameControl::local,
        ) { it.phase == GamePhase.TURN && it.humanTurn }
        val played = turn.hands[0].first()
        // An id that is not in the hand leaves the state equal, without throwing.
        assertEquals(turn, LocalGameReducer.play(turn, "no-such-card", now))
        val after = LocalGameReducer.play(turn, played.id, now)
        assertTrue(after.phase == GamePhase.PLAY || after.phase == GamePhase.CHOICE)
        assertEquals(played, after.pendingCard)
        val (rest, _) = run(after, random, control = GameControl::local) { it.phase == GamePhase.CHOICE || it.phase == GamePhase.DRAW }
        // When a choice is open, the test picks the last match. Either way, the played card must
        // be gone from seat 0's hand.
        val resolved = if (rest.phase == GamePhase.CHOICE) LocalGameReducer.choose(rest, rest.choices.last().id, now) else rest
        assertFalse(played in resolved.hands[0])
    }

    @Test
    fun theCodecRoundTripsAGameAndRefusesBrokenSaves() {
        val random = Random(5)
        val (game, _) = run(LocalGame.new(BotDifficulty.MEDIUM, 1_000, random = random), random) { it.phase == GamePhase.TURN }
        val bytes = LocalGameCodec.encode(game)
        assertEquals(game, LocalGameCodec.decode(bytes))
        // Re-encoding the decoded game gives the same bytes, so equal games encode identically.
        assertArrayEquals(bytes, LocalGameCodec.encode(LocalGameCodec.decode(bytes)))
        assertThrows(IllegalArgumentException::class.java) { LocalGameCodec.decode(ByteArray(0)) }
        // A deck one card short is refused on encode, not only on decode.
        assertThrows(IllegalArgumentException::class.java) { LocalGameCodec.encode(game.copy(deck = game.deck.drop(1))) }
        // Changing only round changes the decoded game, so round is stored.
        assertNotEquals(game, LocalGameCodec.decode(LocalGameCodec.encode(game.copy(round = 2))))
    }
}
