/*
 * Places table cards on a grid of five columns, with slots numbered row by row. The first deal
 * fills two rows column by column. Afterwards updatePlaces keeps each family in its slot, slots
 * turns those places into twelve slots, and visibleSlots trims them to at least ten.
 */
package ru.nordadex.game.rules

object TableLayout {
    const val columns = 5
    const val visibleRows = 2
    fun initialSlot(cardIndex: Int): Int =
        (cardIndex / 2) + (cardIndex % 2) * 5

    fun initialSlots(cards: List<CardSpec>): List<List<CardSpec>> =
        (0 until 10).map { slot ->
            listOfNotNull(cards.getOrNull((slot % columns) * 2 + slot / columns)).take(1)
        }

    fun initialPlaces(cards: List<CardSpec>): Map<Int, Int> =
        buildMap {
            cards.forEachIndexed { index, card ->
                if (!containsKey(card.family)) put(card.family, initialSlot(index))
            }
        }

    /**
     * Once eight cards are revealed, all are face up; before that, only the first revealedCount
     * are.
     */
    fun isFaceUp(tableIndex: Int, revealedCount: Int): Boolean = revealedCount >= 8 || tableIndex < revealedCount

    fun groups(cards: List<CardSpec>, initialTriples: Set<Int>): List<List<CardSpec>> {
        // Only families listed in initialTriples that still have exactly three cards are grouped.
        val families = initialTriples.filter { family -> cards.count { it.family == family } == 3 }.toSet()
        val rendered = mutableSetOf<Int>()
        return cards.mapNotNull { card ->
            when {
                card.family !in families -> listOf(card)
                // add is true only the first time, so the group appears at its first card's
                // position and its later cards are dropped.
                rendered.add(card.family) -> cards.filter { it.family == card.family }
                else -> null
            }
        }
    }

    fun sideSeats(width: Float, height: Float): Boolean = width >= 740f && height >= 350f

    fun grouped(cards: List<CardSpec>): List<List<CardSpec>> = cards.groupBy { it.family }.values.toList()

    fun updatePlaces(cards: List<CardSpec>, previous: Map<Int, Int>): Map<Int, Int> {
        val families = cards.map { it.family }.distinct()
        val places = previous.filterKeys { it in families }.toMutableMap()
        families.filterNot { it in places }.forEach { family ->
            places[family] = (0..11).first { slot -> slot !in places.values }
        }
        return places.toMap()
    }

    fun visibleSlots(slots: List<List<CardSpec>>): List<List<CardSpec>> {
        val lastOccupied = slots.indexOfLast { it.isNotEmpty() }
        // Never fewer than ten slots are shown; slots 10 and 11 appear only up to the last one
        // used.
        return slots.take(maxOf(10, lastOccupied + 1))
    }

    fun slots(cards: List<CardSpec>, places: Map<Int, Int>): List<List<CardSpec>> {
        val groupsByFamily = cards.groupBy { it.family }
        return (0 until 12).map { slot ->
            places.entries.firstOrNull { it.value == slot }?.key?.let(groupsByFamily::get).orEmpty()
        }
    }
}
