/*
 * Ranks players by the cards each has drawn. Each card maps to a number, and the lower number
 * wins. A tie on one card is broken by the same player's next card. If drawn cards run out during
 * a tie, an IllegalArgumentException is thrown.
 */
package ru.nordadex.game.rules

object TurnOrderResolver {
    fun seatingOrder(drawsByPlayer: List<List<CardSpec>>): List<Int> {
        require(drawsByPlayer.isNotEmpty() && drawsByPlayer.all(List<CardSpec>::isNotEmpty)) { "У каждого игрока должна быть карта" }
        // Compares two players card by card up to the shorter draw. The first differing priority
        // decides, and if every compared card is equal the comparator throws, so tied players are
        // never silently ordered.
        return drawsByPlayer.indices.sortedWith { left, right ->
            drawsByPlayer[left].zip(drawsByPlayer[right])
                .firstNotNullOfOrNull { (a, b) -> priority(a).compareTo(priority(b)).takeIf { it != 0 } }
                ?: throw IllegalArgumentException("Для равенства нужны дополнительные карты")
        }
    }

    fun firstPlayer(drawsByPlayer: List<List<CardSpec>>): Int {
        require(drawsByPlayer.isNotEmpty()) { "Нужен хотя бы один игрок" }
        require(drawsByPlayer.all(List<CardSpec>::isNotEmpty)) { "У каждого игрока должна быть карта" }
        var candidates = drawsByPlayer.indices.toList()
        var index = 0
        while (candidates.size > 1) {
            require(candidates.all { drawsByPlayer[it].size > index }) {
                "Для равенства нужны дополнительные карты"
            }
            // Keeps only the players whose card at this index has the lowest priority. For
            // example, priorities 12, 7 and 7 leave the two 7s to be compared at the next index.
            val best = candidates.minOf { priority(drawsByPlayer[it][index]) }
            candidates = candidates.filter { priority(drawsByPlayer[it][index]) == best }
            index++
        }
        return candidates.single()
    }

    /**
     * For example, family 2 at position 3 gives 23.
     */
    fun priority(card: CardSpec): Int = card.family * 10 + card.positionFromTop
}
