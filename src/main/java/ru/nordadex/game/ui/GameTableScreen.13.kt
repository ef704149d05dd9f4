package ru.nordadex.game.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.view.ViewCompat
import ru.nordadex.game.rules.CardSpec

// Draws up to four overlapping face-down cards, each shifted by 18% of the card width.
@Composable
private fun BoxWithConstraintsScope.hiddenHandContent(
    maxCardHeight: Dp,
    count: Int
) {
    val cardHeight = maxHeight.coerceAtMost(maxCardHeight)
    // Cards keep a 210:324 ratio, so height 324dp gives width 210dp and a step of 37.8dp.
    val cardWidth = cardHeight * 210f / 324f
    val step = cardWidth * 0.18f
    val visibleCount = count.coerceIn(0, 4)
    // Width fits the last offset card: four cards take cardWidth plus three steps, and zero still
    // reserves one card width.
    Box(
        modifier = Modifier
            .width(cardWidth + step * (visibleCount - 1).coerceAtLeast(0))
            .height(cardHeight),
        contentAlignment = Alignment.TopStart
    ) {
        repeat(visibleCount) { index ->
            CardBack(
                modifier = Modifier
                    .width(cardWidth)
                    .offset(x = step * index)
            )
        }
    }
}

// Pads start and end by the width of display cutouts that overlap this element's window bounds.
fun Modifier.cutoutAwarePanel(): Modifier = composed {
    val view = LocalView.current
    val density = LocalDensity.current
    var cutoutPadding by remember { androidx.compose.runtime.mutableStateOf(PaddingValues()) }
    val callback = remember(view, density) {
        { coordinates: androidx.compose.ui.layout.LayoutCoordinates ->
            val bounds = coordinates.boundsInWindow()
            // Only rects that overlap the element vertically count; with no insets or cutouts the
            // list is empty and both paddings are zero.
            val cutouts = ViewCompat.getRootWindowInsets(view)
                ?.displayCutout
                ?.boundingRects
                .orEmpty()
                .filter { rect -> rect.bottom > bounds.top && rect.top < bounds.bottom }
            // A cutout counts as left when it covers the left edge, with 1px slack; padding is its
            // reach past that edge, e.g. rect right 120 with bounds left 0 gives 120.
            val left = cutouts
                .filter { rect -> rect.left <= bounds.left + 1f && rect.right > bounds.left }
                .maxOfOrNull { rect -> rect.right - bounds.left }
                ?: 0f
            val right = cutouts
                .filter { rect -> rect.right >= bounds.right - 1f && rect.left < bounds.right }
                .maxOfOrNull { rect -> bounds.right - rect.left }
                ?: 0f
            // Each side is capped at the element width.
            cutoutPadding = with(density) {
                PaddingValues(
                    start = left.coerceAtMost(bounds.width).toDp(),
                    end = right.coerceAtMost(bounds.width).toDp()
                )
            }
        }
    }
    // The callback sits before padding so it reads the unpadded bounds; otherwise each padding
    // change would shift the bounds it is computed from.
    onGloballyPositioned(callback).padding(cutoutPadding)
}

@Composable
fun OpponentCardsPreview(
    name: String,
    cards: List<CardSpec>,
    modifier: Modifier
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(18.dp),
        color = Color(0xFF102F26),
        border = BorderStroke(2.dp, Color(0xFFF6C453)),
        shadowElevation = 12.dp
    ) {
        opponentCardsPreviewContent(name = name, cards = cards)
    }
}
