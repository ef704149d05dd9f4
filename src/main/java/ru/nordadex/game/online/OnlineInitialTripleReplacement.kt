package ru.nordadex.game.online

import ru.nordadex.game.protocol.PresentationFrame
import ru.nordadex.game.rules.CardSpec
import ru.nordadex.game.rules.GamePhase
import ru.nordadex.game.rules.HatoDeck
import ru.nordadex.game.ui.detectInitialTripleReplacement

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

/**
 * The online twin of detectInitialTripleReplacement: between two frames of one round's reveal, the
 * one table card that went back to the deck and the one that took its place.
 */
fun detectOnlineInitialTripleReplacement(previous: PresentationFrame, next: PresentationFrame): OnlineInitialTripleReplacement? {
    if (next.snapshot.phase != GamePhase.REVEAL || previous.snapshot.phase != GamePhase.REVEAL ||
        previous.snapshot.round != next.snapshot.round
    ) return null
    fun table(frame: PresentationFrame) = frame.snapshot.table.mapNotNull { place -> HatoDeck.cards.firstOrNull { it.id == place.cardId } }
    return detectInitialTripleReplacement(table(previous), table(next), previous.snapshot.deckCount, next.snapshot.deckCount)?.let {
        OnlineInitialTripleReplacement(
            it.returned, it.replacement, next.visual.phaseStartedAt, next.visual.phaseDurationMillis,
            next.snapshot.revision, next.snapshot.round,
        )
    }
}
