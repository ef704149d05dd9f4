package ru.nordadex.game.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.nordadex.game.rules.CardSpec
import ru.nordadex.game.rules.TableLayout
import kotlin.math.max
import kotlin.math.roundToInt

@Composable
private fun BoxWithConstraintsScope.TableSurfaceContent(
    revealedCount: Int,
    flipProgress: Float?,
    publicSlots: List<List<CardSpec?>>?,
    cards: List<CardSpec>,
    places: Map<CardSpec, Offset>,
    round: Int,
    tableScroll: ScrollState,
    onSlotPosition: (Int, Offset) -> Unit,
    onCardPosition: (CardSpec, Offset) -> Unit,
    hiddenIds: Set<String>,
    highlightedIds: Set<String>,
    onChoose: ((CardSpec) -> Unit)?,
    stackInspection: MutableState<List<CardSpec>?>,
    onDeckPosition: (Offset) -> Unit,
    cardsLeft: Int,
    humanTurn: Boolean,
    actionText: String,
    secondsLeft: Int,
) {
    // Until eight cards are revealed, or while a flip runs, slots come from the card order alone.
    // Only afterwards do reported positions shape the layout.
    val initialLayout = revealedCount < 8 || flipProgress != null
    val slots = publicSlots
        ?: if (initialLayout) TableLayout.initialSlots(cards) else TableLayout.slots(cards, places)
    val deckLaneWidth = 54.dp
    val slotGap = 4.dp
    val availableWidth = (maxWidth - deckLaneWidth).coerceAtLeast(30.dp)
    val columns = 5
    val rows = 2
    val minRankGap = 4.dp
    // The status bar grows with the font scale but is capped. At fontScale 1.5, 54dp becomes 52dp.
    val piPauseH = (36.dp * LocalDensity.current.fontScale).coerceAtMost(52.dp)
    val deckLaneW = minOf(82.dp * LocalDensity.current.fontScale, maxWidth * 0.25f)
    val arenaH = (maxHeight - piPauseH).coerceAtLeast(12.dp)
    val slotW = availableWidth / columns
    val rowH = arenaH / rows
    // Пропорции карты — 210 × 324.
    val cardH = minOf(
        rowH - minRankGap * (rows - 1),
        (slotW - 6.dp) / 1.32f * 324f / 210f,
    ).coerceIn(8.dp, 100.dp)
    val cardW = cardH * 210f / 324f
    // Horizontal step between cards fanned in one slot.
    val lift = cardW * 0.16f

    RoundWatermark(round, Modifier.fillMaxSize())

    // Не меньше двух полных рядов, дальше — до последнего занятого слота.
    val perScreen = columns * rows
    // With every slot empty, indexOfLast gives -1, so ten slots are still shown. take stops at the
    // list size.
    val shown = slots.take(max(perScreen, slots.indexOfLast { it.isNotEmpty() } + 1))
    val lastOccupied = slots.indexOfLast { it.isNotEmpty() }
    val rowHeightPx = with(LocalDensity.current) { (arenaH / rows).toPx() }
    // Keyed on maxValue so the scroll runs again once the column has grown tall enough to reach
    // the target.
    LaunchedEffect(lastOccupied, rowHeightPx, tableScroll.maxValue) {
        // Прокрутка к последнему занятому ряду, если он ниже видимых.
        val lastRow = lastOccupied / columns
        if (lastRow >= rows) {
            // Puts the last occupied row at the bottom of the two visible rows. lastOccupied 17
            // gives lastRow 3 and a scroll of two row heights. With -1, lastRow is 0 and nothing
            // scrolls.
            tableScroll.animateScrollTo(((lastRow - rows + 1) * rowHeightPx).roundToInt())
        }
    }

    // Leaves room on the left for the deck and at the bottom for the status bar.
    Box(Modifier.fillMaxSize().padding(start = deckLaneWidth, bottom = piPauseH)) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(tableScroll),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        shown.chunked(columns).forEachIndexed { row, rowSlots ->
        Row(
            modifier = Modifier.height(rowH).fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            rowSlots.forEachIndexed { col, slotCards ->
            Box(
                modifier = Modifier
                    .width(slotW)
                    .height(cardH)
                    .onGloballyPositioned {
                        // The flat index row * columns + col matches the order of slots. Positions
                        // are reported only for the settled, locally computed layout.
                        if (publicSlots == null && !initialLayout) {
                            onSlotPosition(row * columns + col, it.boundsInRoot().center)
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                // An empty slot keeps one card width, because the count is clamped at zero.
                val stackWidth = cardW + lift * (slotCards.size - 1).coerceAtLeast(0)
                Box(
                    modifier = Modifier
                        .width(stackWidth)
                        .height(cardH),
                    contentAlignment = Alignment.TopStart,
                ) {
                    slotCards.forEachIndexed { index, card ->
                        val isRevealed = if (card == null) false else (publicSlots != null || (flipProgress?.let { it >= 0.5f }
                            ?: TableLayout.isFaceUp(cards.indexOf(card), revealedCount)))
                        val facePhase = flipProgress
                        val turn = Modifier.graphicsLayer {
                            // Revealed cards turn from -90° to 0° and backs from 0° to 90°, so
                            // neither is drawn past edge-on. Progress 0.75 gives -45°.
                            rotationY = facePhase?.let { it * 180f - if (isRevealed) 180f else 0f } ?: 0f
                            // Scaled by density so the perspective looks the same on every screen
                            // density.
                            cameraDistance = 12f * density
                        }
                        if (!isRevealed || card == null) {
                            CardBack(
                                modifier = Modifier
                                    .width(cardW)
                                    .then(turn),
                            )
                        } else {
                            // Долгое нажатие показывает всю стопку, если карту нельзя выбрать.
                            val holdInspect =
                                if (card.id !in hiddenIds && (card.id !in highlightedIds || onChoose == null)) {
                                    // Only cards that are visible and not currently selectable
                                    // open the stack view. Releasing clears it.
                                    Modifier.holdToInspect { pressed ->
                                        stackInspection.value = if (pressed) slotCards.filterNotNull() else null
                                    }
                                } else {
                                    Modifier
                                }
                            // Position is reported before alpha, so hidden cards still take space
                            // and report where they sit.
                            val cardModifier = Modifier
                                .width(cardW)
                                .offset(x = lift * index)
                                .then(turn)
                                .onGloballyPositioned { onCardPosition(card, it.boundsInRoot().center) }
                                .alpha(if (card.id in hiddenIds) 0f else 1f)
                                .then(holdInspect)
                            HatoCardFace(
                                card = card,
                                modifier = cardModifier,
                                landed = false,
                                hinted = card.id in highlightedIds,
                                onClick = if (card.id in highlightedIds && onChoose != null) {
                                    { onChoose(card) }
                                } else null,
                            )
                        }
                    }
                }
            }
            }
        }
        }
    }
    }

    // Narrower than the lane by slotGap to keep a gap before the first column. The bottom padding
    // centres the deck within the arena.
    Box(
        modifier = Modifier
            .align(Alignment.CenterStart)
            .width(deckLaneWidth - slotGap)
            .padding(bottom = piPauseH),
        contentAlignment = Alignment.Center,
    ) {
        CardBack(
            modifier = Modifier
                .width(cardW.coerceAtMost(deckLaneWidth - slotGap))
                .onGloballyPositioned { onDeckPosition(it.boundsInRoot().center) },
        )
    }

    Row(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .height(piPauseH),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    )  {
        Text(
            text = "В колоде: $cardsLeft",
            modifier = Modifier.width(deckLaneW),
            color = Color.White,
            fontSize = 11.sp,
            lineHeight = 13.sp,
            maxLines = 2,
        )
        Text(
            text = actionText,
            modifier = Modifier.weight(1f),
            color = if (humanTurn) Color(0xFFF6C453) else Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            lineHeight = 16.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        Text(
            text = if (humanTurn) "$secondsLeft с" else "…",
            modifier = Modifier.width(36.dp * LocalDensity.current.fontScale),
            color = Color(if (humanTurn && secondsLeft <= 5) 0xFFFFB4AB else 0xFFF6C453),
            fontSize = 16.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.End,
        )
    }
}
