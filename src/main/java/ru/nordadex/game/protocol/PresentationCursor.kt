/*
 * Pairs a session id with an optional revision, null by default.
 */
package ru.nordadex.game.protocol

data class PresentationCursor(
    val sessionId: String,
    val afterRevision: Long? = null
)
