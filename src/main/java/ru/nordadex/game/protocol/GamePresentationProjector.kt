/*
 * Builds per-player presentation frames that pair a reducer snapshot with the timing and animation
 * state of the current game. record projects a fresh frame for every human player and appends it
 * to that player's buffer, keeping at most RETAINED_FRAMES. feed reads that buffer for one human
 * actor and returns either the frames newer than the client's cursor revision or a reset flag with
 * only the latest frame. project is shared by both, so buffered frames and the on-demand fallback
 * have the same content for the same state.
 */
package ru.nordadex.game.protocol

import ru.nordadex.game.rules.GamePhase

object GamePresentationProjector {
    const val RETAINED_FRAMES = 8

    fun project(
        state: CommandSession<ServerGameState>,
        actor: String,
        now: Long
    ): PresentationFrame {
        val game = state.game.local
        val snapshot = ServerGameReducer.snapshot(state, actor, now)
        // Only the first queued notice is published, and it is withheld when it has this title and
        // its player is still in a seat.
        val notice = game.notices.firstOrNull()
            ?.takeUnless { it.title == "Двадцатка" && it.player in game.seats }
            ?.let {
                PublicNotice(
                    id = it.id,
                    playerId = state.players[it.player].playerId,
                    title = it.title,
                    subtitle = it.subtitle,
                    wealth = it.wealth
                )
            }

        return PresentationFrame(
            snapshot = snapshot,
            visual = GameVisualState(
                phaseStartedAt = game.phaseStarted,
                phaseDurationMillis = game.duration(
                    ServerGameReducer.control(
                        state.players,
                        ServerGameReducer.botControlledIds(state.game)
                    ).isHuman(game.activePlayer)
                ),
                orderShown = game.orderShown,
                dealt = game.dealt,
                revealed = game.revealed,
                source = game.source,
                captureCardIds = if (game.phase == GamePhase.CAPTURE) {
                    // A missing resolution gives an empty list rather than null.
                    game.resolution?.capturedCards.orEmpty().map { it.id }
                } else {
                    emptyList()
                },
                entryPaymentRecipientId = game.entryPaymentRecipient
                    ?.takeIf { game.phase == GamePhase.ENTRY_PAYMENT }
                    ?.let { state.players[it].playerId },
                notice = notice,
                noticeStartsAt = game.noticeStartsAt,
                noticeDeadline = game.noticeDeadline,
                nextRoundAt = state.game.nextRoundAt
            )
        )
    }

    /**
     * The presentation map is rebuilt from human players only, so entries for any other player ids
     * are dropped.
     */
    fun record(state: CommandSession<ServerGameState>, now: Long): CommandSession<ServerGameState> =
        state.copy(
            game = state.game.copy(
                presentation = state.players.filter { it.kind == PlayerKind.HUMAN }.associate { player ->
                    val previous = state.game.presentation[player.playerId].orEmpty()
                    // With 8 retained, the ninth append drops the oldest frame.
                    player.playerId to (previous + project(state, player.playerId, now))
                        .takeLast(RETAINED_FRAMES)
                }
            )
        )

    fun feed(
        state: CommandSession<ServerGameState>,
        actor: String,
        cursor: PresentationCursor,
        now: Long
    ): PresentationFeed {
        // A foreign session or a cursor ahead of the current revision throws
        // IllegalArgumentException.
        require(cursor.sessionId == state.sessionId && (cursor.afterRevision == null || cursor.afterRevision in 0..state.revision))
        require(state.players.any { it.playerId == actor && it.kind == PlayerKind.HUMAN })
        val buffered = state.game.presentation[actor].orEmpty()
        // An empty buffer falls back to a frame projected now.
        val latest = buffered.lastOrNull() ?: project(state, actor, now)
        val afterRequested = cursor.afterRevision
        // If the first buffered revision is 10, cursor 8 resets (8 < 9), and cursor 9 resets only
        // when a new-round deal, departed players or an applied reseat ballot holds.
        val resync = afterRequested == null || buffered.isEmpty() || afterRequested < buffered.first().snapshot.revision - 1 ||
            (
                (
                    buffered.first().snapshot.round > 1 &&
                        buffered.first().snapshot.phase in setOf(GamePhase.ORDER, GamePhase.DEAL) &&
                        buffered.first().visual.dealt == 0
                    ) ||
                    state.game.formerPlayerIds.isNotEmpty() ||
                    state.game.reseatBallot?.status == ReseatStatus.APPLIED
                ) && afterRequested < buffered.first().snapshot.revision
        // A reset sends no changes, so the client rebuilds from latest.
        return PresentationFeed(
            serverNowMillis = now,
            reset = resync,
            latest = latest,
            changes = if (resync) emptyList() else buffered.filter { afterRequested != null && it.snapshot.revision > afterRequested }
        )
    }
}
