/*
 * Exercises the round rules one unit at a time, each on small hand-picked card lists.
 * TableCardResolver handles captures and choices, YagiDetector and YagiAnnouncementPlanner handle
 * sets, and RoundScorer handles chip results. EntryPaymentTimeline and SessionLifecycle cover
 * payments and top-ups, and BotStrategy covers card choice by difficulty.
 */
package ru.nordadex.game.rules

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RoundRulesTest {
    /**
     * Keeps the order of the ids given, so the list comparisons below check order too.
     */
    private fun cards(vararg ids: String) = ids.map { id -> HatoDeck.cards.single { it.id == id } }

    @Test
    fun captureTakesTheMatchingFamilyAndTwoValuableMatchesNeedAChoice() {
        // With no match, the played card is appended after the table's cards and nothing is
        // captured.
        val none = TableCardResolver.resolve(cards("1-1").single(), cards("2-3"))
        assertEquals(cards("2-3", "1-1"), none.tableCards)
        assertTrue(none.capturedCards.isEmpty())
        // With one match, the captured list holds the table card and then the played card, and
        // only the unmatched 2-3 remains on the table.
        val one = TableCardResolver.resolve(cards("1-3").single(), cards("1-1", "2-3"))
        assertEquals(cards("1-1", "1-3"), one.capturedCards)
        assertEquals(cards("2-3"), one.tableCards)
        // Two matches worth points: nothing moves until one is chosen.
        val open = TableCardResolver.resolve(cards("1-3").single(), cards("1-1", "1-2", "2-3"))
        assertEquals(cards("1-1", "1-2"), open.choiceRequired)
        assertEquals(cards("1-1", "1-2", "2-3"), open.tableCards)
        // The third argument names the chosen table card, so only 1-2 is taken together with 1-3.
        val chosen = TableCardResolver.resolve(cards("1-3").single(), cards("1-1", "1-2", "2-3"), "1-2")
        assertEquals(cards("1-2", "1-3"), chosen.capturedCards)
        // Two blanks are taken without asking; three matches are all taken.
        assertTrue(TableCardResolver.resolve(cards("1-1").single(), cards("1-3", "1-4")).choiceRequired.isEmpty())
        // Three matches plus the played card make four captured cards.
        assertEquals(4, TableCardResolver.resolve(cards("1-4").single(), cards("1-1", "1-2", "1-3")).capturedCards.size)
    }

    @Test
    fun yagiAreDetectedAndAnnouncedOnceWhenReached() {
        // Four cards of family 4 give FAMILY_4, and 1-2, 2-2 and 3-2 together give
        // RED_POETRY_RIBBONS; both are reported from one call.
        assertEquals(setOf(Yagi.FAMILY_4, Yagi.RED_POETRY_RIBBONS), YagiDetector.detect(cards("4-1", "4-2", "4-3", "4-4", "1-2", "2-2", "3-2")))
        // Three cards of a family are not yet a yagi.
        assertTrue(YagiDetector.detect(cards("4-1", "4-2", "4-3")).isEmpty())
        assertTrue(YagiDetector.hasBlackCash(cards("11-1", "11-2", "11-3", "11-4")))
        // The arguments are the ribbons before and after the capture: going from 7-2 alone to 7-2
        // with 9-2 newly reaches BLUE_RIBBONS.
        assertEquals(setOf(Yagi.BLUE_RIBBONS), YagiDetector.newlyReachedTwoRibbons(cards("7-2"), cards("7-2", "9-2")))
        // Blocked when an opponent holds the third ribbon.
        assertTrue(YagiDetector.newlyReachedTwoRibbons(cards("7-2"), cards("7-2", "9-2"), cards("10-2")).isEmpty())
        val before = cards("12-1", "12-2", "12-3")
        // Capturing 12-4 onto 12-1, 12-2 and 12-3 completes family 12 and plans a YAGI
        // announcement for FAMILY_12. A later capture, made when the family is already whole,
        // plans nothing, so each yagi is announced once.
        val kinds = YagiAnnouncementPlanner.afterCapture(before, before + cards("12-4"))
        assertTrue(kinds.any { it.kind == YagiAnnouncementKind.YAGI && it.yagi == Yagi.FAMILY_12 })
        assertTrue(YagiAnnouncementPlanner.afterCapture(before + cards("12-4"), before + cards("12-4", "1-3")).isEmpty())
    }

    private fun input(id: Int, points: Int, yagi: Set<Yagi> = emptySet(), black: Boolean = false, extra: Int = 0) =
        PlayerRoundInput(id.toString(), points, yagi, black, extra)

    @Test
    fun scoringPaysAgainstTheNormAndBalancesToZero() {
        // The five inputs sum to 250 points: 90 + 4 × 40.
        val results = RoundScorer.score(
            listOf(input(0, 90, setOf(Yagi.FAMILY_4)), input(1, 40), input(2, 40, black = true), input(3, 40, extra = 6), input(4, 40)),
        )
        // Chip deltas over all seats sum to zero.
        assertEquals(0, results.sumOf { it.totalChipDelta })
        // 40 over the norm and 4 x 20 yagi points = 120 points = 24 chips, less 6 for seat 3's combination.
        assertEquals(24 - 6 - 4, results[0].totalChipDelta)
        assertEquals(16, results[2].blackCashChips)
        // Seat 3's extra of 6 is paid by each of the four others: 4 × 6 = 24.
        assertEquals(24, results[3].additionalCombinationChips)
        // Five 49s sum to 245, not 250, and are refused. Five 50s do sum to 250, but two of them
        // carry the id "0", and that is refused too.
        assertThrows(IllegalArgumentException::class.java) { RoundScorer.score(List(5) { input(it, 49) }) }
        assertThrows(IllegalArgumentException::class.java) { RoundScorer.score(List(4) { input(it, 50) } + input(0, 50)) }
    }

    @Test
    fun paymentsMoveChipsWithoutCreatingThem() {
        // Five payers at 4 chips each fund the recipient's 20, and the six deltas sum to zero; a
        // payer list that includes the recipient is refused.
        val entry = EntryPaymentTimeline.deltas(participants = 6, payers = listOf(0, 1, 2, 4, 5), recipient = 3)
        assertEquals(listOf(-4, -4, -4, 20, -4, -4), entry)
        assertThrows(IllegalArgumentException::class.java) { EntryPaymentTimeline.deltas(6, listOf(0, 1, 2, 3, 4), 3) }
        // -35 plus a 40-chip top-up gives a balance of 5; a balance of 7 is left alone, with
        // nothing added.
        assertEquals(BotTopUp(5, 40, 2), SessionLifecycle.botTopUp(-35))
        assertEquals(BotTopUp(7, 0, 0), SessionLifecycle.botTopUp(7))
        // A top-up is allowed at -1 only while it is unused, and it is not allowed at 0.
        assertTrue(SessionLifecycle.canTopUp(-1) && !SessionLifecycle.canTopUp(-1, true) && !SessionLifecycle.canTopUp(0))
    }

    @Test
    fun botsChooseByDifficulty() {
        val hand = cards("1-1", "2-3", "6-2")
        val table = cards("1-3", "6-3")
        // Without a mistake every level takes the twenty.
        for (level in BotDifficulty.entries) {
            // With randomValue 0.99 no level makes a mistake, so each one plays 1-1, which matches
            // 1-3 on the table.
            assertEquals("1-1", BotStrategy.chooseCard(hand, table, emptyList(), List(4) { emptyList() }, level, randomValue = 0.99f)?.id)
        }
        // A roll under the mistake chance plays another card: EASY errs at 0.5, PRO does not.
        assertNotEquals("1-1", BotStrategy.chooseCard(hand, table, emptyList(), List(4) { emptyList() }, BotDifficulty.EASY, 0.5f, 0)?.id)
        assertEquals("1-1", BotStrategy.chooseCard(hand, table, emptyList(), List(4) { emptyList() }, BotDifficulty.PRO, 0.5f, 0)?.id)
        // PRO does not lay a ribbon an opponent needs for a set; EASY only counts points.
        val risky = cards("9-2", "2-3")
        val opponents = listOf(cards("7-2", "10-2"), emptyList(), emptyList(), emptyList())
        // PRO holds back 9-2, the third ribbon beside the opponent's 7-2 and 10-2, and plays 2-3
        // instead.
        assertEquals("2-3", BotStrategy.chooseCard(risky, cards("5-3"), emptyList(), opponents, BotDifficulty.PRO, 0.99f)?.id)
        // A choice between two matches takes the more valuable one.
        assertEquals("8-1", BotStrategy.chooseTableMatch(cards("8-1", "8-3"), emptyList(), BotDifficulty.MEDIUM))
        // An empty hand gives null rather than a card.
        assertFalse(BotStrategy.chooseCard(emptyList(), table, emptyList(), emptyList(), BotDifficulty.PRO) != null)
    }
}
