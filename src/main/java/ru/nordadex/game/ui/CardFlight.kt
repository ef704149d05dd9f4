/*
 * Holds one card's move from a source player toward a player or table target, with optional screen
 * offsets.
 */
package ru.nordadex.game.ui

import androidx.compose.ui.geometry.Offset
import ru.nordadex.game.rules.CardSpec

/**
 * Every target and position field is optional, and data-class equality compares all fields,
 * including id.
 */
internal data class CardFlight(
    val id: Int,
    val card: CardSpec,
    val source: PlaySource,
    val sourcePlayerIndex: Int,
    val targetPlayerIndex: Int? = null,
    val targetTableIndex: Int? = null,
    val tableCardCount: Int = 0,
    val faceDown: Boolean = false,
    val targetIsHand: Boolean = false,
    val startPosition: Offset? = null,
    val endPosition: Offset? = null,
    val overlapsTarget: Boolean = false,
)
