/*
 * Names a session; the phrase is optional and defaults to null.
 */
package ru.nordadex.game.protocol

data class ChatRequest(val sessionId: String, val phrase: QuickChatPhrase? = null)
