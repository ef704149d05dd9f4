/*
 * Pairs a game snapshot and visual state with room, session and a waiting flag.
 */
package ru.nordadex.game.protocol

data class ObserverSnapshot(
    val roomId: String,
    val sessionId: String,
    val waiting: Boolean,
    val game: ObserverGameSnapshot,
    val visual: ObserverVisualState,
)
