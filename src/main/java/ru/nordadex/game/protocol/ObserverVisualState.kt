/*
 * Carries an observer's animation counters and notice timing, copied field for field from the
 * presentation projector's visual state.
 */
package ru.nordadex.game.protocol

import ru.nordadex.game.rules.CardSource

data class ObserverVisualState(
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
    val nextRoundAt: Long?,
)
