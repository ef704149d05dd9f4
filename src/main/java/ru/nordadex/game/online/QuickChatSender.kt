/*
 * Gives chat controls a phrase sender that goes to the lobby model.
 */
package ru.nordadex.game.online

import ru.nordadex.game.protocol.QuickChatPhrase

internal fun quickChatSender(
    model: OnlineLobbyModel,
): (QuickChatPhrase) -> Unit = model::sendChat
