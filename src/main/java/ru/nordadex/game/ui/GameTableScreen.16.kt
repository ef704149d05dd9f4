package ru.nordadex.game.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import ru.nordadex.game.rules.CardSpec

// Card choice overlay content: the matching cards fly from their table slots
// into a centered row, where the player picks one of them.
@Composable
private fun CardChoiceContent(
    matches: List<CardSpec>,
    layoutPositions: Map<String, Offset>,
    rootOrigin: Offset,
    tutorialTarget: String?,
    onChoose: (CardSpec) -> Unit,
    boxScope: BoxWithConstraintsScope,
) {
    val density = LocalDensity.current
    val boardWidth = with(density) { boxScope.maxWidth.toPx() }
    val boardHeight = with(density) { boxScope.maxHeight.toPx() }
    val animationKey = matches.map { it.id }
    // Keyed by the card ids, so a different set of matches gets a fresh Animatable at 0 and the
    // fly-in replays.
    val progress = remember(animationKey) { Animatable(0f) }
    LaunchedEffect(progress) {
        animateCardChoice(progress)
    }
    Text(
        text = "Какую карту забрать?",
        modifier = boxScope.run { Modifier.align(Alignment.TopCenter) }.padding(top = 32.dp),
        color = Color.White,
        fontSize = 20.sp,
        fontWeight = FontWeight.Black,
    )
    matches.forEachIndexed { index, card ->
        val sourceOffset = layoutPositions["table-${card.id}"]?.minus(rootOrigin)
            ?: Offset(boardWidth * 0.5f, boardHeight * 0.50f)
        val slotSpacing = with(density) { 116f.dp.toPx() }
        // Centers the row on the board; with 3 cards the offsets are -1, 0 and +1 times 116dp.
        val targetCenter = Offset(
            x = (boardWidth * 0.5f) + (slotSpacing * (index - (matches.size - 1) / 2f)),
            y = boardHeight * 0.53f,
        )
        // Linear blend: progress 0 sits on the table slot, 1 on the row position.
        val currentCenter = sourceOffset + (targetCenter - sourceOffset) * progress.value
        // Cards grow from 40dp to 90dp as they fly.
        val width = (40 + 50 * progress.value).dp
        val cardModifier = Modifier
            .width(width)
            .offset {
                val halfWidth = width.toPx() / 2f
                // The y shift is half the card height at a 210:324 width-to-height ratio, so
                // currentCenter is the card's center.
                IntOffset(
                    x = (currentCenter.x - halfWidth).roundToInt(),
                    y = (currentCenter.y - (halfWidth * 324f / 210f)).roundToInt(),
                )
            }
        // Highlighting waits until the flight is nearly done, and during a tutorial only its
        // target card is highlighted.
        HatoCardFace(
            card = card,
            selected = progress.value >= 0.99f && (tutorialTarget == null || tutorialTarget == card.id),
            tutorialTarget = tutorialTarget == card.id,
            tutorialText = "Следующий шаг обучения",
            tutorialTargetActive = tutorialTarget != null,
            onClick = { onChoose(card) },
            modifier = cardModifier,
        )
    }
    Text(
        text = "Нажмите на нужную карту",
        modifier = boxScope.run { Modifier.align(Alignment.BottomCenter) }.padding(bottom = 25.dp),
        color = Color.White.copy(alpha = 0.85f),
        fontSize = 12.sp,
    )
}

private fun playerAnchor(index: Int, captured: Boolean): Pair<Float, Float> = when (index) {
    0 -> if (captured) 0.13f to 0.80f else 0.58f to 0.88f
    1 -> 0.14f to if (captured) 0.20f else 0.14f
    2 -> 0.38f to if (captured) 0.20f else 0.14f
    3 -> 0.62f to if (captured) 0.20f else 0.14f
    else -> 0.86f to if (captured) 0.20f else 0.14f
}

/**
 * Eight columns; x runs from 0.25 to 0.705. A second row is used only when there are more than 8
 * cards.
 */
private fun tableCardAnchor(index: Int, cardCount: Int): Pair<Float, Float> {
    val row = index / 8
    val col = index.mod(8)
    val x = 0.25f + col * 0.065f
    val y = if (cardCount > 8) if (row == 0) 0.38f else 0.56f else 0.47f
    return x to y
}
