/*
 * Pairs one player snapshot with its matching visual state.
 */
package ru.nordadex.game.protocol

data class PresentationFrame(
    val snapshot: PlayerSnapshot,
    val visual: GameVisualState
)
