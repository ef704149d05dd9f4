/*
 * Holds a current frame, animation frames and announcement frames, which default to empty.
 */
package ru.nordadex.game.protocol

data class PresentationUpdate(
    val current: PresentationFrame,
    val animations: List<PresentationFrame>,
    val announcements: List<PresentationFrame> = emptyList()
)
