/*
 * Works out which yagi a player's captured cards complete, from a table of required card ids
 * written as "family-position". detect needs the whole set for each yagi. newlyReachedTwoRibbons
 * compares the captures before and after a move, for the three ribbon yagi only. Both it and
 * canStillComplete treat any required id that the opponent holds as blocking.
 */
package ru.nordadex.game.rules

object YagiDetector {
    /**
     * Family yagi need all four cards of one family, and ribbon yagi need three "N-2" ids. For
     * example, FAMILY_4 needs 4-1 through 4-4.
     */
    private val requiredCards: Map<Yagi, Set<String>> = mapOf(
        Yagi.FAMILY_4 to family(4),
        Yagi.FAMILY_10 to family(10),
        Yagi.FAMILY_12 to family(12),
        Yagi.RED_POETRY_RIBBONS to setOf("1-2", "2-2", "3-2"),
        Yagi.PLAIN_RIBBONS to setOf("4-2", "5-2", "6-2"),
        Yagi.BLUE_RIBBONS to setOf("7-2", "9-2", "10-2"),
    )

    private val ribbonYagi = setOf(Yagi.RED_POETRY_RIBBONS, Yagi.PLAIN_RIBBONS, Yagi.BLUE_RIBBONS)

    /**
     * This is true only when exactly four distinct family-11 ids appear; a duplicated id counts
     * once.
     */
    fun hasBlackCash(cards: Collection<CardSpec>): Boolean =
        cards.filter { it.family == 11 }.map { it.id }.distinct().size == 4

    /**
     * Returns the keys of every entry whose whole set is captured, so no captures gives an empty
     * set.
     */
    fun detect(capturedCards: Collection<CardSpec>): Set<Yagi> {
        val capturedIds = capturedCards.map { it.id }.toSet()
        return requiredCards
            .filterValues { required -> capturedIds.containsAll(required) }
            .keys
    }

    /**
     * Определяет ленточные яги, по которым игрок в только что произошедшем
     * захвате впервые набрал две из трёх карт и которые соперник ещё не перекрыл.
     */
    fun newlyReachedTwoRibbons(
        beforeCapture: Collection<CardSpec>,
        afterCapture: Collection<CardSpec>,
        opponentsCaptured: Collection<CardSpec> = emptyList(),
    ): Set<Yagi> {
        val beforeIds = beforeCapture.map { it.id }.toSet()
        val afterIds = afterCapture.map { it.id }.toSet()
        val unavailable = opponentsCaptured.map { it.id }.toSet()

        return ribbonYagi.filter { yagi ->
            val required = requiredCards.getValue(yagi)
            val beforeCount = beforeIds.count(required::contains)
            val afterCount = afterIds.count(required::contains)
            // For example, if 1-2 was held before and this capture adds 2-2, the count goes from 1
            // to 2 and the yagi is reported, unless the opponent holds 1-2, 2-2 or 3-2. A count
            // already at two is not reported again.
            beforeCount < 2 &&
                afterCount >= 2 &&
                required.none(unavailable::contains)
        }.toSet()
    }

    fun canStillComplete(
        yagi: Yagi,
        opponentsCaptured: Collection<CardSpec>,
    ): Boolean {
        val blocked = opponentsCaptured.map { it.id }.toSet()
        // This looks only at the opponent's cards, never at the player's own.
        return requiredCards.getValue(yagi).none(blocked::contains)
    }

    /**
     * For example, family(12) gives 12-1, 12-2, 12-3 and 12-4.
     */
    private fun family(number: Int): Set<String> =
        (1..4).map { position -> "$number-$position" }.toSet()
}
