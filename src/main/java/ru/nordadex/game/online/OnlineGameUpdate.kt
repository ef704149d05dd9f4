/*
 * Result of one sync: folded presentation, server time and reset flag.
 */
package ru.nordadex.game.online

import ru.nordadex.game.protocol.PresentationUpdate

data class OnlineGameUpdate(
    val presentation: PresentationUpdate,
    val serverNow: Long,
    val resetEffects: Boolean = false,
)
