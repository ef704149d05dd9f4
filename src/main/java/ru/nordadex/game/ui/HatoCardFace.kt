/*
 * Draws one card by cropping its cell out of a single sprite-sheet image, adding optional click
 * handling, a selection lift, a highlight border, dimming when disabled, and a points badge. The
 * card's family picks the sheet column and positionFromTop picks the row, and the same two fields
 * build the accessibility description. Selection drives an animated scale, a raised z-order and an
 * upward offset, so a chosen card overlaps its neighbours.
 */
package ru.nordadex.game.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import kotlin.math.roundToInt
import ru.nordadex.game.R
import ru.nordadex.game.rules.CardSpec

/**
 * Indexed by family - 1, so family must lie in 1..12 or the lookup throws; for example, family 9
 * reads "Хризантема".
 */
private val cardFamilyNames = listOf(
    "Сосна",
    "Слива",
    "Вишня",
    "Ирис",
    "Глициния",
    "Пион",
    "Клевер",
    "Луна",
    "Хризантема",
    "Клён",
    "Павловния",
    "Ива",
)

@Composable
fun HatoCardFace(
    card: CardSpec,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    selected: Boolean = false,
    highlighted: Boolean = false,
    highlightDescription: String = "Можно забрать",
    showPoints: Boolean = true,
    onClick: (() -> Unit)? = null,
) {
    val sheet = ImageBitmap.imageResource(R.drawable.hato_cards_sheet)
    val targetScale = when {
        selected -> 1.14f
        else -> 1f
    }
    // Animates between 1 and 1.14 whenever selected changes, instead of jumping.
    val scale by animateFloatAsState(targetScale, label = "card-scale")
    // The click handler is attached only when onClick is given; with enabled false the card keeps
    // its modifier but ignores taps.
    val rawModifier = if (onClick != null) modifier.clickable(enabled = enabled, onClick = onClick) else modifier
    Box(
        modifier = rawModifier
            .semantics(mergeDescendants = false) {
                // The "полоска" text is added only for row 2 of the listed families. Family 3, row
                // 2, 5 points reads "Вишня, полоска, 5 очков", while family 8, row 2 gets no
                // ribbon text.
                val ribbon = if (
                    card.positionFromTop == 2 && card.family in setOf(1, 2, 3, 4, 5, 6, 7, 9, 10)
                ) "полоска, " else ""
                contentDescription = cardFamilyNames[card.family - 1] + ", " + ribbon + "${card.points} очков"
            }
            .semantics(mergeDescendants = false) {
                // The state description is set only while highlighted, so it is not announced
                // otherwise.
                if (highlighted) stateDescription = highlightDescription
            }
            .zIndex(if (selected) 2f else 0f)
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
                // graphicsLayer changes only drawing, not layout, so the scale and the 12 dp lift
                // leave neighbouring cards where they are.
                translationY = if (selected) -12.dp.toPx() else 0f
            }
            .aspectRatio(0.6481481f)
            .clip(RoundedCornerShape(8.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // The sheet is a 12 x 4 grid: one column per family, one row per position.
            val cellWidth = sheet.width / 12
            // Integer division drops leftover pixels. A 1200 x 400 sheet gives 100 x 100 cells, so
            // family 3, row 2 crops from (200, 100).
            val cellHeight = sheet.height / 4
            val srcX = (card.family - 1) * cellWidth
            val srcY = (card.positionFromTop - 1) * cellHeight
            // The cropped cell is stretched to the full canvas size, whatever the card's size on
            // screen.
            drawImage(
                image = sheet,
                srcOffset = IntOffset(srcX, srcY),
                srcSize = IntSize(cellWidth, cellHeight),
                dstOffset = IntOffset.Zero,
                dstSize = IntSize(size.width.roundToInt(), size.height.roundToInt()),
                filterQuality = FilterQuality.Medium,
            )
            if (!enabled) {
                // Drawn after the image, so the translucent black dims the card face.
                drawRect(color = Color.Black.copy(alpha = 0.34f))
            }
        }
        if (highlighted) {
            // Later children of a Box draw on top, so this border sits over the card image.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .border(3.dp, Color(0xFFFFD54F), RoundedCornerShape(8.dp)),
            )
        }
        if (showPoints) {
            // The 50 percent corner radius makes the badge a pill, pinned to the top-right corner.
            Surface(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(3.dp),
                shape = RoundedCornerShape(50),
                color = MaterialTheme.colorScheme.surface.copy(alpha = .86f),
            ) {
                Text(
                    text = card.points.toString(),
                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp),
                    fontSize = 8.sp,
                )
            }
        }
    }
}
