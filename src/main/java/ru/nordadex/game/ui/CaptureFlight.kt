/*
 * One capture animation: the cards and their offsets, the table and player indices, and a
 * destination offset that may be null.
 */
package ru.nordadex.game.ui

import androidx.compose.ui.geometry.Offset
import ru.nordadex.game.rules.CardSpec

internal data class CaptureFlight(
    val id: Int,
    val cards: List<CardSpec>,
    val targetPlayerIndex: Int,
    val sourceTableIndex: Int,
    val tableCardCount: Int,
    val positions: List<Offset>,
    val destination: Offset?,
)
