/*
 * Draws a quick-chat button and comic-style speech bubbles with Compose. QuickChatButton paints
 * its own chat icon and opens a dropdown that lists every QuickChatPhrase two to a row. Picking a
 * phrase closes the menu and hands that phrase to onSend. ComicChatBubble shows one line of bold
 * text in a bordered rounded Surface. The private ChatTail and SideChatTail helpers add a tail
 * above, below, left or right of it, and they reuse the bubble's fill and outline colours.
 */
package ru.nordadex.game.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.nordadex.game.protocol.QuickChatPhrase

@Composable
fun QuickChatButton(
    enabled: Boolean,
    onSend: (QuickChatPhrase) -> Unit,
    modifier: Modifier = Modifier
) {
    var expanded by remember(enabled) { mutableStateOf(false) }
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        IconButton(
            onClick = { expanded = true },
            enabled = enabled,
            modifier = Modifier.size(48.dp).semantics { contentDescription = "Быстрый чат" }
        ) {
            // The icon is drawn on a 25dp canvas inside the 48dp touch target, in gold when
            // enabled and gray otherwise.
            Canvas(modifier = Modifier.size(25.dp)) {
                val ink = if (enabled) Color(0xFFF6C453) else Color.Gray
                // Traces a speech-bubble outline with quadratic-curve corners. The body spans from
                // 12% to 78% of the height, which is 3dp to 19.5dp on the 25dp canvas. A tail
                // between 18% and 42% of the width drops to the bottom edge.
                val path = Path().apply {
                    moveTo(size.width * .12f, size.height * .12f)
                    lineTo(size.width * .88f, size.height * .12f)
                    quadraticTo(size.width, size.height * .12f, size.width, size.height * .25f)
                    lineTo(size.width, size.height * .65f)
                    quadraticTo(size.width, size.height * .78f, size.width * .88f, size.height * .78f)
                    lineTo(size.width * .42f, size.height * .78f)
                    lineTo(size.width * .18f, size.height)
                    lineTo(size.width * .18f, size.height * .78f)
                    lineTo(size.width * .12f, size.height * .78f)
                    quadraticTo(0f, size.height * .78f, 0f, size.height * .65f)
                    lineTo(0f, size.height * .25f)
                    quadraticTo(0f, size.height * .12f, size.width * .12f, size.height * .12f)
                    close()
                }
                drawPath(path, ink, style = Stroke(width = 2.dp.toPx()))
                // Three dots sit at 28%, 50% and 72% of the width, on a line at 45% of the height
                // inside the body.
                listOf(.28f, .50f, .72f).forEach { fraction ->
                    drawCircle(ink, radius = 1.3f.dp.toPx(), center = Offset(size.width * fraction, size.height * .45f))
                }
            }
        }
        // Gating on enabled closes the menu as soon as the button is disabled, and expanded is
        // remembered per enabled value, so the menu stays closed when the button is enabled again.
        DropdownMenu(
            expanded = expanded && enabled,
            onDismissRequest = { expanded = false },
            modifier = Modifier.heightIn(max = (LocalConfiguration.current.screenHeightDp - 32)
                .coerceAtLeast(120).dp)
        ) {
            // The height cap above is the screen height minus 32dp, but never less than 120dp, so
            // 700dp gives 668dp and 100dp gives 120dp. chunked(2) pairs the phrases in enum order,
            // and with an odd count the last row holds a single phrase.
            QuickChatPhrase.entries.chunked(2).forEach { rowPhrases ->
                Row(
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each item gets weight(1f), so both items in a row split the row width
                    // equally. Clicking an item sets expanded to false before onSend runs.
                    rowPhrases.forEach { phrase ->
                        DropdownMenuItem(
                            text = { Text(phrase.text, fontSize = 16.sp, maxLines = 2) },
                            onClick = { expanded = false; onSend(phrase) },
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 52.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(Color(0xFFFFFAF0))
                                .border(1.dp, Color(0xFF9B7C47), RoundedCornerShape(10.dp))
                        )
                    }
                }
            }
        }
    }
}

// side: 0 puts the tail above or below the bubble, -1 on its left, 1 on its right.
@Composable
fun ComicChatBubble(
    text: String,
    playerName: String,
    tailUp: Boolean,
    modifier: Modifier = Modifier,
    side: Int = 0,
    tailHeight: androidx.compose.ui.unit.Dp = 9.dp
) {
    // The name and text are merged into one content description, so a screen reader announces the
    // bubble as a single sentence.
    Column(
        modifier.semantics { contentDescription = "$playerName говорит: $text" },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Only side 0 uses tailUp, which decides whether the tail comes before or after the body
        // in the Column. Any side value other than -1, 0 or 1 draws no tail at all.
        if (side == 0 && tailUp) ChatTail(up = true, tailHeight)
        androidx.compose.foundation.layout.Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Side tails sit inside the Row next to the Surface and are centred vertically against
            // it.
            if (side == -1) SideChatTail(left = true)
            Surface(
                shape = RoundedCornerShape(14.dp),
                color = Color(0xFFFFFAE9),
                contentColor = Color(0xFF172E28),
                shadowElevation = 4.dp,
                border = BorderStroke(1.5f.dp, Color(0xFF172E28))
            ) {
                // maxLines = 1 keeps the bubble to one line, so longer text does not wrap.
                Text(
                    text,
                    Modifier.padding(horizontal = 13.dp, vertical = 8.dp),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
            }
            if (side == 1) SideChatTail(left = false)
        }
        if (side == 0 && !tailUp) ChatTail(up = false, tailHeight)
    }
}

@Composable
private fun SideChatTail(left: Boolean) {
    // Draws a 9dp by 14dp triangle whose base lies on the edge touching the bubble. The point sits
    // on the far edge at 25% of the height, which is 3.5dp. With left true, the base is at x =
    // width and the point is at x = 0.
    Canvas(Modifier.size(width = 9.dp, height = 14.dp)) {
        val path = Path().apply {
            moveTo(if (left) size.width else 0f, 0f)
            lineTo(if (left) size.width else 0f, size.height)
            lineTo(if (left) 0f else size.width, size.height * .25f)
            close()
        }
        // The fill is drawn before the stroke so the outline stays on top. Because the path is
        // closed, the base edge is stroked as well.
        drawPath(path, Color(0xFFFFFAE9))
        drawPath(path, Color(0xFF172E28), style = Stroke(1.5f.dp.toPx()))
    }
}

@Composable
private fun ChatTail(up: Boolean, height: androidx.compose.ui.unit.Dp = 9.dp) {
    // The 22dp start padding shifts the tail in from the bubble's left edge. The base spans the
    // full 14dp width, and the point lies 25% of the way across, at 3.5dp.
    Canvas(Modifier.padding(start = 22.dp).size(width = 14.dp, height = height)) {
        val path = Path().apply {
            // With up true, the base lies on the bottom edge against the bubble and the point is
            // at the top. With up false, this is mirrored.
            moveTo(0f, if (up) size.height else 0f)
            lineTo(size.width, if (up) size.height else 0f)
            lineTo(size.width * .25f, if (up) 0f else size.height)
            close()
        }
        drawPath(path, Color(0xFFFFFAE9))
        drawPath(path, Color(0xFF172E28), style = Stroke(1.5f.dp.toPx()))
    }
}
