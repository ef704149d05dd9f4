/*
 * Decides what playing a card does to the table. With no same-family card on the table, the played
 * card is simply laid down. With matches, they are captured together with the played card. With
 * exactly two matches, the player may have to choose one.
 */
package ru.nordadex.game.rules

object TableCardResolver {
    fun resolve(playedCard: CardSpec, tableCards: List<CardSpec>, chosenTableCardId: String? = null): CardResolution {
        val matches = tableCards.filter { it.family == playedCard.family }
        return when (matches.size) {
            // Nothing is captured here; the played card goes to the end of the table list.
            0 -> CardResolution(tableCards + playedCard)
            1 -> capture(playedCard, tableCards, matches)
            2 -> {
                // Without a valid choice, the pick is only automatic when both cards are worth nothing.
                val selected = matches.singleOrNull { it.id == chosenTableCardId }
                    ?: if (matches.all { it.points == 0 }) matches.firstOrNull() else null
                // With no selection the table is left unchanged, and both matches come back as the
                // choices to offer.
                if (selected == null) {
                    CardResolution(tableCards, choiceRequired = matches)
                } else {
                    capture(playedCard, tableCards, listOf(selected))
                }
            }
            else -> capture(playedCard, tableCards, matches)
        }
    }

    private fun capture(playedCard: CardSpec, tableCards: List<CardSpec>, matches: List<CardSpec>): CardResolution {
        // Cards leave the table by id, so only the captured cards are removed.
        val family = matches.map { it.id }.toSet()
        return CardResolution(
            tableCards.filterNot { it.id in family },
            matches + playedCard,
        )
    }
}
