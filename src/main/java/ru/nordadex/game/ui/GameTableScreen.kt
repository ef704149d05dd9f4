package ru.nordadex.game.ui

import ru.nordadex.game.rules.CardSpec

private val tablePlayers = listOf(
    TablePlayer("Вы", true),
    TablePlayer("Мина"),
    TablePlayer("Саша"),
    TablePlayer("Ден"),
    TablePlayer("Бот"),
    TablePlayer("Лена"),
    TablePlayer("Коля"),
    TablePlayer("Аня")
)

/**
 * Spectators always get the compact panel; players get it once out of this round.
 */
fun compactSeatPanel(isSpectator: Boolean, stillPlayingThisRound: Boolean): Boolean = isSpectator || !stillPlayingThisRound

// With the deck size unchanged, exactly one card leaving and one card arriving marks a swap.
fun detectInitialTripleReplacement(
    previous: List<CardSpec>,
    current: List<CardSpec>,
    previousDeckCount: Int,
    currentDeckCount: Int
): InitialTripleReplacement? {
    // A changed deck count means cards were drawn or returned, so no swap is reported.
    if (previousDeckCount != currentDeckCount) return null
    val previousIds = previous.map { it.id }.toSet()
    val currentIds = current.map { it.id }.toSet()
    // Cards match by id; a removed id held twice counts twice and yields null.
    val removed = previous.filterNot { it.id in currentIds }
    val added = current.filterNot { it.id in previousIds }
    return if (removed.size == 1 && added.size == 1) {
        InitialTripleReplacement(removed.single(), added.single())
    } else {
        null
    }
}

private const val TABLE_COLUMNS = 8
