/*
 * Holds the phase timing, deal and reveal counters, captured card ids, payment recipient and
 * notice that the presentation projector attaches to each snapshot.
 */
package ru.nordadex.game.protocol

import ru.nordadex.game.rules.CardSource

data class GameVisualState(
    val phaseStartedAt: Long,
    val phaseDurationMillis: Long,
    val orderShown: Int,
    val dealt: Int,
    val revealed: Int,
    val source: CardSource,
    val captureCardIds: List<String>,
    val entryPaymentRecipientId: String?,
    val notice: PublicNotice?,
    val noticeStartsAt: Long,
    val noticeDeadline: Long,
    val nextRoundAt: Long?
)
