package ru.nordadex.game.online

import ru.nordadex.game.rules.CardSpec

/**
 * Timing and revision data for one card swapped during the initial triple in a given round.
 */
data class OnlineInitialTripleReplacement(
    val returned: CardSpec,
    val replacement: CardSpec,
    val startedAt: Long,
    val durationMillis: Long,
    val revision: Long,
    val round: Int,
)
