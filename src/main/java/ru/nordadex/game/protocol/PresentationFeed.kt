/*
 * Carries the latest frame, intermediate changes, a reset flag and server time.
 */
package ru.nordadex.game.protocol

data class PresentationFeed(
    val serverNowMillis: Long,
    val reset: Boolean,
    val latest: PresentationFrame,
    val changes: List<PresentationFrame>
)
