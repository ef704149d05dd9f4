package ru.nordadex.game.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

// Draws a card flying across the table from its source to its target.
@Composable
private fun AnimatedCardFlight(
    flight: CardFlight,
    rootOrigin: Offset,
    progress: Float,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(modifier = modifier) {
        val density = LocalDensity.current
        val width = with(density) { maxWidth.toPx() }
        val height = with(density) { maxHeight.toPx() }
        val start = if (flight.source == PlaySource.DECK) {
            0.08f to 0.46f
        } else {
            playerAnchor(flight.sourcePlayerIndex, captured = false)
        }
        val end = when {
            flight.targetPlayerIndex != null -> playerAnchor(flight.targetPlayerIndex, captured = !flight.targetIsHand)
            flight.targetTableIndex != null -> tableCardAnchor(flight.targetTableIndex, flight.tableCardCount)
            else -> 0.5f to 0.47f
        }
        // One eased value drives position, tilt and face reveal, so all three follow the same
        // curve.
        val eased = FastOutSlowInEasing.transform(progress)
        // Measured positions are in root coordinates, so subtracting rootOrigin makes them local
        // to this box. Without one, the fractional anchor is scaled by the box size: a 400px-wide
        // box and 0.08 put the deck at x = 32px.
        val from = flight.startPosition?.let { it - rootOrigin } ?: Offset(width * start.first, height * start.second)
        // Lands the card 8dp right and 7dp down from the target, so the card underneath stays
        // partly visible.
        val captureOverlap = if (flight.overlapsTarget) with(density) { Offset(8.dp.toPx(), 7.dp.toPx()) } else Offset.Zero
        val to = (flight.endPosition?.let { it - rootOrigin } ?: Offset(width * end.first, height * end.second)) + captureOverlap
        val current = from + (to - from) * eased
        // Cards drawn from the deck stay face down until they are partway through the flight.
        val showFace = !flight.faceDown && (flight.source != PlaySource.DECK || eased > 0.42f)
        Box(
            modifier = Modifier
                .offset { IntOffset((current.x - 20.dp.toPx()).roundToInt(), (current.y - 31.dp.toPx()).roundToInt()) }
                .graphicsLayer {
                    // The tilt grows with the eased progress, reaching -8 degrees on arrival, and
                    // only for overlapping landings.
                    rotationZ = if (flight.overlapsTarget) -8f * eased else 0f
                },
            contentAlignment = Alignment.TopStart,
        ) {
            if (showFace) {
                HatoCardFace(
                    card = flight.card,
                    modifier = Modifier.width(40.dp),
                    isSelected = false,
                )
            } else {
                CardBack(Modifier.width(40.dp))
            }
        }
    }
}

// Draws a captured card flying from the table to the capturing player.
@Composable
private fun AnimatedCaptureFlight(
    flight: CaptureFlight,
    rootOrigin: Offset,
    progress: Float,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(modifier = modifier) {
        val density = LocalDensity.current
        val width = with(density) { maxWidth.toPx() }
        val height = with(density) { maxHeight.toPx() }
        val start = tableCardAnchor(flight.tableIndex, flight.tableCardCount)
        val end = playerAnchor(flight.targetPlayerIndex, captured = true)
        val eased = FastOutSlowInEasing.transform(progress)
        val from = flight.startPosition?.let { it - rootOrigin } ?: Offset(width * start.first, height * start.second)
        val preOverlap = if (flight.shiftTargetOnSpawn) with(density) { Offset(8.dp.toPx(), 7.dp.toPx()) } else Offset.Zero
        val to = (flight.endPosition?.let { it - rootOrigin } ?: Offset(width * end.first, height * end.second)) + preOverlap
        val current = from + (to - from) * eased
        // Unlike AnimatedCardFlight, a card with fromDeck shows its face from the start. Others
        // reveal it once eased passes 0.42.
        val showFace = !flight.faceDown && (flight.fromDeck || eased > 0.42f)
        Box(
            modifier = Modifier
                .offset { IntOffset((current.x - 20.dp.toPx()).roundToInt(), (current.y - 31.dp.toPx()).roundToInt()) }
                .graphicsLayer {
                    rotationZ = -8f * eased
                },
            contentAlignment = Alignment.TopStart,
        ) {
            if (showFace) {
                HatoCardFace(flight.card, Modifier.width(40.dp), false, false, false, null, false, null)
            } else {
                CardBack(Modifier.width(40.dp))
            }
        }
    }
}
