/*
 * Builds one human player's view of a local game at a given revision. It validates the session
 * values, the game and the seat list, finds the requesting player's seat, then copies public
 * per-seat state and reveals hidden cards only by phase and seat: the player's own hand, table
 * cards after setup, order cards up to orderShown, and the pending card and choices.
 */
package ru.nordadex.game.protocol

import ru.nordadex.game.rules.CardSource
import ru.nordadex.game.rules.CardSpec
import ru.nordadex.game.rules.GamePhase
import ru.nordadex.game.rules.LocalGame
import ru.nordadex.game.rules.TableLayout

object PlayerSnapshotProjector {
    fun project(
        game: LocalGame,
        sessionId: String,
        revision: Long,
        serverNowMillis: Long,
        playersBySeat: List<GamePlayer>,
        selfPlayerId: String,
        decision: DecisionWindow? = null
    ): PlayerSnapshot {
        // Blank session ids and negative revisions or clock values fail before any game state is
        // read.
        require(sessionId.isNotBlank() && revision >= 0 && serverNowMillis >= 0)
        require(game.valid())
        require(playersBySeat.size == game.participantCount)
        // Ids must be unique so that the seat lookup below matches exactly one seat.
        require(playersBySeat.map(GamePlayer::playerId).distinct().size == playersBySeat.size)
        val ownSeat = playersBySeat.indexOfFirst { it.playerId == selfPlayerId }
        // indexOfFirst gives -1 for an unknown id, which fails here, and only human seats get
        // snapshots.
        require(ownSeat >= 0 && playersBySeat[ownSeat].kind == PlayerKind.HUMAN)
        // A decision window must belong to the player on the active seat.
        require(decision == null || decision.playerId == playersBySeat[game.activePlayer].playerId)
        // Table cards stay hidden while the round is still being set up
        val closedTable = game.phase in setOf(
            GamePhase.ORDER,
            GamePhase.DEAL,
            GamePhase.TABLE_DEAL,
            GamePhase.PARTICIPATION,
            GamePhase.ENTRY_PAYMENT
        )
        // Arguments are positional and must follow PlayerSnapshot's parameter order; a forced
        // reveal id is published only for a seat not in game.seats.
        return PlayerSnapshot(
            sessionId, revision, serverNowMillis, selfPlayerId, game.round, game.phase,
            playersBySeat.mapIndexed { seat, player -> PublicPlayerState(player, seat, game.balances[seat], game.hands[seat].size, game.captured[seat].map(CardSpec::id), seat in game.seats, seat in game.decidedSeats.orEmpty(), game.deltas[seat], game.forcedReveals?.get(seat)?.takeIf { seat !in game.seats }?.id) },
            playersBySeat[game.activePlayer].playerId, playersBySeat[game.startingPlayer].playerId,
            game.hands[ownSeat].map(CardSpec::id), game.topUpUsed[ownSeat],
            game.table.mapIndexed { index, card ->
                val visible = !closedTable && TableLayout.isFaceUp(index, game.revealed)
                // Face-up cards sit at their family's entry in places, which getValue requires to
                // exist; hidden cards keep their initial slot and carry no id.
                PublicTableCard(if (visible) game.places.getValue(card.family) else TableLayout.initialSlot(index), if (visible) card.id else null)
            },
            game.deck.size,
            if (game.phase == GamePhase.ORDER) game.orderCards.mapIndexed { index, card ->
                PublicOrderCard(playersBySeat[index].playerId, card.id.takeIf { index < game.orderShown })
            } else emptyList(),
            // The pending card is public while it is being played, or when it was drawn from the deck
            game.pendingCard?.id.takeIf { game.phase in setOf(GamePhase.PLAY, GamePhase.CAPTURE) || (game.phase == GamePhase.CHOICE && game.source == CardSource.DECK) },
            // Only the active player sees their own pending choice and the options
            game.pendingCard?.id.takeIf { ownSeat == game.activePlayer && game.phase == GamePhase.CHOICE },
            game.choices.map(CardSpec::id).takeIf { ownSeat == game.activePlayer && game.phase == GamePhase.CHOICE }.orEmpty(),
            decision
        )
    }
}
