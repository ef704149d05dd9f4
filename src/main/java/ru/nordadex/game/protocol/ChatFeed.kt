/*
 * A session's chat bubbles together with the server's current time.
 */
package ru.nordadex.game.protocol

data class ChatFeed(val sessionId: String, val serverNow: Long, val bubbles: List<ChatBubble>)
