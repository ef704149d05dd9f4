/*
 * Defines a bonus card set and tests captured cards against it, either by covering every listed id
 * or by counting listed cards of one point value.
 */
package ru.nordadex.game.rules

data class AdditionalCombination(
    val id: String,
    val displayName: String,
    val cardIds: Set<String>,
    val paymentChipsFromEachOpponent: Int,
    val minimumCardCount: Int = cardIds.size,
    val cardPointValue: Int? = null,
) {
    fun isComplete(capturedCards: Collection<CardSpec>): Boolean {
        val staticById = HatoDeck.cards.associateBy { it.id }
        val validCards = capturedCards
            .distinctBy { it.id }
            .filter { captured -> staticById[captured.id] == captured }
        val capturedIds = validCards.map { it.id }.toSet()
        return if (cardPointValue == null) {
            capturedIds.containsAll(cardIds)
        } else {
            validCards.count { it.id in cardIds && it.points == cardPointValue } >= minimumCardCount
        }
    }
}
