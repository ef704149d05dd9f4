package ru.nordadex.game.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.nordadex.game.rules.EntryPaymentSnapshot
import ru.nordadex.game.rules.LocalGame

internal const val CARD_ASPECT = 0.6481481f

@Composable
fun CardBack(modifier: Modifier = Modifier) {
    BoxWithConstraints(
        modifier = modifier
            .aspectRatio(CARD_ASPECT)
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFF8F1D1D))
            .border(2.dp, Color(0xFFFFD6D0), RoundedCornerShape(8.dp)), contentAlignment = Alignment.Center,
    ) {
        // One bow, then 25 symbols: sparkles at indices 0, 6, 12, 18 and 24, hearts elsewhere, 26
        // symbols in all.
        val pattern = buildString {
            append("🎀")
            repeat(25) { index ->
                append(if (index % 6 == 0) "✨" else "♥️")
            }
        }
        BackCardPattern(pattern)
    }
}

@Composable
private fun EntryPaymentLayer(
    frame: EntryPaymentSnapshot,
    recipient: Int,
    positions: Map<Int, Offset>,
    rootOrigin: Offset,
    modifier: Modifier,
) {
    Canvas(modifier) {
        // With no known position for the recipient, nothing is drawn. A flight whose payer has no
        // position is skipped.
        val target = positions[recipient] ?: return@Canvas
        // Positions are stored relative to the root, so subtracting rootOrigin moves them into
        // this canvas's own coordinates.
        val localTarget = target - rootOrigin
        frame.flights.forEach { flight ->
            val sourcePosition = positions[flight.playerIndex] ?: return@forEach
            val source = sourcePosition - rootOrigin
            // Linear interpolation from payer to recipient: progress 0 is the payer, 1 the
            // recipient. With source (0, 0), target (100, 40) and progress 0.5, the bean is drawn
            // at (50, 20).
            val currentPosition = source + ((localTarget - source) * flight.progress)
            // Each bean in flight is tilted a bit further than the previous one.
            val angle = -18f + flight.ordinal * 12f
            // Rotating about the bean's own centre tilts it in place. Ordinal 0 gets -18°, ordinal
            // 3 gets 18°.
            withTransform({
                rotate(angle, currentPosition)
            }) {
                drawBean(currentPosition, Size(9.dp.toPx(), 14.dp.toPx()))
            }
        }
    }
}

@Composable
private fun PlaybackButton(game: LocalGame, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick, modifier = Modifier
            .width(64.dp)
            .height(48.dp),
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = if (game.fast) Color(0xFFF6C453) else Color(0xFF102F26),
            contentColor = if (game.fast) Color(0xFF102F26) else Color(0xFFF6C453),
        ),
        border = BorderStroke(
            2.dp, Color(0xFFF6C453)
        ),
        contentPadding = PaddingValues(4.dp),
    ) {
        Text(
            if (game.fast) "×5" else "×1", fontSize = 18.sp, fontWeight = FontWeight.Black
        )
    }
}
