/*
 * Resolves the opening table before play. step and prepare group the table cards by family. Four
 * cards of one family force a redeal. A triple from a listed family whose fourth card no hand
 * holds loses one random card into the middle of the deck, and the deck's top card takes its
 * place. step does one such swap, and prepare repeats until no such triple remains.
 */
package ru.nordadex.game.rules

import kotlin.random.Random

object InitialYagiPreparation {
    data class Result(
        val table: List<CardSpec>,
        val deck: List<CardSpec>,
        val reserved: List<List<CardSpec>>,
        val redeal: Boolean = false,
    )

    val families = setOf(4, 10, 11, 12)

    fun step(table: List<CardSpec>, hands: List<List<CardSpec>>, deck: List<CardSpec>, random: Random): Result {
        val reserved = hands.map { emptyList<CardSpec>() }
        val groups = table.groupBy { it.family }
        /**
         * A complete family already on the table is checked first, so the table and deck come back
         * unchanged with redeal set.
         */
        if (groups.values.any { it.size == 4 }) return Result(table, deck, reserved, true)
        groups.entries.firstOrNull { (family, cards) -> family in families && cards.size == 3 && hands.none { hand -> hand.any { it.family == family } } }?.let { group ->
            // Put one card of the triple back into the middle of the deck and replace it with the top card.
            val returned = group.value[random.nextInt(group.value.size)]
            val cutDeck = deck.toMutableList()
            // Inserting at size / 2 and then drawing index 0 keeps the deck length: a 5-card deck
            // takes the card at index 2, then loses its top card. An empty deck gives back the
            // same card.
            cutDeck.add(cutDeck.size / 2, returned)
            val draw = cutDeck.removeAt(0)
            val updated = table.toMutableList()
            updated[updated.indexOf(returned)] = draw
            // The drawn card may complete a family, so redeal is checked again after the swap.
            val redeal = updated.groupBy { it.family }.values.any { it.size == 4 }
            return Result(updated, cutDeck, reserved, redeal)
        }
        return Result(table, deck, reserved)
    }

    fun prepare(
        table: List<CardSpec>,
        hands: List<List<CardSpec>>,
        deck: List<CardSpec>,
        random: Random,
    ): Result {
        val currentTable = table.toMutableList()
        val currentDeck = deck.toMutableList()
        val reserved = hands.map { mutableListOf<CardSpec>() }
        // These are families left in place because a hand holds their fourth card. Without this
        // set, continue would find the same unchanged triple on every pass and never leave the
        // loop.
        val retained = mutableSetOf<Int>()
        while (true) {
            val groups = currentTable.groupBy { it.family }
            if (groups.values.any { it.size == 4 }) return Result(table, deck, hands.map { emptyList() }, true)
            val found = groups.entries.firstOrNull { (family, cards) ->
                family in families && family !in retained && cards.size == 3
            } ?: break
            val family = found.key
            val owner = hands.indexOfFirst { hand -> hand.any { it.family == family } }
            // A triple whose fourth card is in someone's hand stays on the table.
            if (owner >= 0) {
                retained += family
                continue
            }
            val card = found.value[random.nextInt(found.value.size)]
            val index = currentTable.indexOf(card)
            currentDeck.add(currentDeck.size / 2, card)
            currentTable[index] = currentDeck.removeAt(0)
        }
        return Result(currentTable, currentDeck, reserved)
    }

    fun delayedCapture(card: CardSpec, captured: List<CardSpec>, table: List<CardSpec>): CardResolution? {
        if (card.family !in families) return null
        return captured.count { it.family == card.family }.takeIf { it == 3 }?.let { CardResolution(table, listOf(card)) }
    }
}
