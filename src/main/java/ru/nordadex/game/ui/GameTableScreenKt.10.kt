package ru.nordadex.game.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import kotlin.math.min
import kotlin.ranges.coerceIn

// Draws the basket with a pile of beans (at most 45, in shrinking rows of 9..1) and the balance label below it.
@Composable
fun SettlementBasket(
    amount: Int,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    mini: Boolean = false,
    onPosition: (Offset) -> Unit,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        val basketWidth = when {
            mini -> 40.dp
            compact -> 64.dp
            else -> 88.dp
        }
        val basketHeight = when {
            mini -> 28.dp
            compact -> 64.dp
            else -> 76.dp
        }
        Canvas(modifier = Modifier.size(basketWidth, basketHeight).onGloballyPositioned { onPosition(it.boundsInRoot().center) }) {
            val w = size.width
            val h = size.height
            drawOval(Color.Black.copy(alpha = .22f), Offset(w * .14f, h * .86f), Size(w * .74f, h * .12f))
            drawRoundRect(Color(0xFFB4BEB1), Offset(w * .34f, h * .79f), Size(w * .32f, h * .14f), CornerRadius(w * .05f))
            val handle = Path().apply {
                moveTo(w * .06f, h * .46f)
                cubicTo(w * .10f, h * .99f, w * .90f, h * .99f, w * .94f, h * .46f)
                close()
            }
            drawPath(handle, Color(0xFFE5EBDA))
            drawPath(handle, Color(0xFF63786B), style = Stroke(width = w * .025f))
            clipPath(handle) {
                drawOval(Color(0xFFBACAB8), Offset(w * .50f, h * .36f), Size(w * .55f, h * .56f))
                drawLine(Color(0xFFFFFCE7), Offset(w * .18f, h * .59f), Offset(w * .29f, h * .74f), strokeWidth = w * .045f)
            }
            drawOval(Color(0xFF537163), Offset(w * .05f, h * .35f), Size(w * .90f, h * .24f))
            drawOval(Color(0xFF263E32), Offset(w * .09f, h * .39f), Size(w * .82f, h * .16f))
            // Clamped to 0..45, since 45 = 9+8+…+1 fills every row; negative amounts draw no
            // beans.
            var remaining = amount.coerceIn(0, 45)
            for (row in 0 until 9) {
                // Row r holds at most 9 - r beans, e.g. amount 12 gives a row of 9, then a row of
                // 3.
                val rowBeans = min(remaining, 9 - row)
                if (rowBeans == 0) break
                repeat(rowBeans) { index ->
                    val side = if (index % 2 == 0) index / 2 else -((index + 1) / 2)
                    // Even rows shift half a bean so they stay centred: two beans sit at sides .5
                    // and -.5.
                    val x = w * (.5f + (side + if (rowBeans % 2 == 0) .5f else 0f) * .081f)
                    // Each row sits .044h higher, with a fixed -1/0/+1 jitter of .005h.
                    val y = h * (.47f - row * .044f + (((index * 7 + row * 3) % 3) - 1) * .005f)
                    // Angle stays within -35..35 degrees and depends only on index and row, so
                    // redraws keep the same pose.
                    val angle = ((index * 37 + row * 23) % 71 - 35).toFloat()
                    withTransform({ rotate(angle, Offset(x, y)) }) {
                        drawBean(Offset(x, y), Size(w * .115f, h * .14f))
                    }
                }
                remaining -= rowBeans
            }
            // The rim is drawn after the beans so it covers the front of the pile.
            val rim = Path().apply {
                moveTo(w * .05f, h * .46f)
                quadraticTo(w * .5f, h * .66f, w * .95f, h * .46f)
            }
            drawPath(rim, Color(0xFF647D6A), style = Stroke(width = h * .05f))
            drawPath(rim, Color(0xFFF6F5DF), style = Stroke(width = h * .025f))
        }
        // The label shows the unclamped amount, even beyond 45.
        BubyshkaBalance(amount = amount, compact = true)
    }
}
