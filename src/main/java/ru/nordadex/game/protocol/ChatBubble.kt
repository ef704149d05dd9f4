/*
 * One quick-chat phrase sent by a player, with its send time.
 */
package ru.nordadex.game.protocol

data class ChatBubble(val playerId: String, val phrase: QuickChatPhrase, val sentAt: Long)
