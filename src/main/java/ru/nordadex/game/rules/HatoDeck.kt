/*
 * Builds 48 cards from twelve families of four point values, numbering families and cards from 1.
 * The values sum to 250, the same as totalPoints. For example, the first entry becomes CardSpec(1,
 * 1, 20).
 */
package ru.nordadex.game.rules

/** Hato card catalog: four cards per family, each with its point value. */
object HatoDeck {
    const val totalPoints = 250

    private val pointsByFamily = listOf(
        listOf(20, 5, 0, 0), listOf(10, 5, 0, 0), listOf(20, 5, 0, 0), listOf(10, 5, 0, 0), listOf(10, 5, 0, 0),
        listOf(10, 5, 0, 0), listOf(10, 5, 0, 0), listOf(20, 10, 0, 0), listOf(10, 5, 0, 0), listOf(10, 5, 0, 0),
        listOf(20, 10, 0, 0), listOf(20, 10, 5, 0),
    )

    val cards = pointsByFamily.flatMapIndexed { familyOffset, points ->
        points.mapIndexed { cardOffset, value -> CardSpec(familyOffset + 1, cardOffset + 1, value) }
    }
}
