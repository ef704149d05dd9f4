/*
 * Builds the snapshot sent to a room observer from a running game session. It runs
 * GamePresentationProjector from the seat of the session's first human player. It then copies the
 * game and visual parts of that projection into observer types. Each player entry also gets
 * connected, returning and leaving flags, taken from the session's connection records and from the
 * projection's returning and leaving id lists.
 */
package ru.nordadex.game.protocol

object ObserverSnapshotProjector {
    fun project(
        roomId: String,
        state: CommandSession<ServerGameState>,
        now: Long,
    ): ObserverSnapshot {
        // Both checks throw IllegalArgumentException, one for a blank room id and one for a
        // negative time.
        require(roomId.isNotBlank())
        require(now >= 0L)
        // The projector needs a viewer, so the first human in player order is used; first throws
        // NoSuchElementException if every player is a bot.
        val viewerId = state.players.first { it.kind == PlayerKind.HUMAN }.playerId
        // The same now feeds both the projection and serverNowMillis, so the copied timing fields
        // and the reported server clock refer to one instant.
        val projected = GamePresentationProjector.project(state, viewerId, now)
        val base = projected.snapshot
        // Bots always count as connected; a human counts as connected when it has no connection
        // record or its lostAt is null, so a record with lostAt = 5000 gives false.
        val players = base.players.map { player ->
            ObserverPlayer(
                player = player.player,
                seat = player.seat,
                balance = player.balance,
                handCount = player.handCount,
                capturedCardIds = player.capturedCardIds,
                playingRound = player.playingRound,
                participationDecided = player.participationDecided,
                settlementDelta = player.settlementDelta,
                shownForcedCardId = player.shownForcedCardId,
                connected = player.player.kind == PlayerKind.BOT ||
                    state.game.connections[player.player.playerId]?.lostAt == null,
                returning = player.player.playerId in base.returningPlayerIds,
                leaving = player.player.playerId in base.leavingPlayerIds,
            )
        }
        // The session id appears both at the top level and inside the game snapshot, and
        // waiting is always true here.
        return ObserverSnapshot(
            roomId = roomId,
            sessionId = state.sessionId,
            waiting = true,
            game = ObserverGameSnapshot(
                sessionId = state.sessionId,
                revision = state.revision,
                serverNowMillis = now,
                round = base.round,
                phase = base.phase,
                players = players,
                activePlayerId = base.activePlayerId,
                startingPlayerId = base.startingPlayerId,
                table = base.table,
                deckCount = base.deckCount,
                orderCards = base.orderCards,
                publicPlayedCardId = base.publicPlayedCardId,
                nextReseatAt = base.nextReseatAt,
                reseatRequestedAt = base.reseatRequestedAt,
                reseatBallot = base.reseatBallot,
            ),
            visual = ObserverVisualState(
                phaseStartedAt = projected.visual.phaseStartedAt,
                phaseDurationMillis = projected.visual.phaseDurationMillis,
                orderShown = projected.visual.orderShown,
                dealt = projected.visual.dealt,
                revealed = projected.visual.revealed,
                source = projected.visual.source,
                captureCardIds = projected.visual.captureCardIds,
                entryPaymentRecipientId = projected.visual.entryPaymentRecipientId,
                notice = projected.visual.notice,
                noticeStartsAt = projected.visual.noticeStartsAt,
                noticeDeadline = projected.visual.noticeDeadline,
                nextRoundAt = projected.visual.nextRoundAt,
            ),
        )
    }
}
