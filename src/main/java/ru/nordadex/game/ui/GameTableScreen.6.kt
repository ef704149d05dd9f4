package ru.nordadex.game.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import ru.nordadex.game.rules.CardSpec

// Table area inside a bordered surface, with an overlay preview of the inspected stack.
@Composable
fun TableSurface(
    cards: List<CardSpec>,
    cardsLeft: Int,
    secondsLeft: Int,
    humanTurn: Boolean,
    revealedCount: Int,
    hiddenIds: Set<String>,
    initialTriples: Set<Int>,
    places: Map<Int, Int>,
    round: Int,
    actionText: String,
    flipProgress: Float?,
    onCardPosition: (CardSpec, Offset) -> Unit,
    onDeckPosition: (Offset) -> Unit,
    onSlotPosition: (Int, Offset) -> Unit,
    modifier: Modifier = Modifier,
    publicSlots: List<List<CardSpec?>>? = null,
    highlightedIds: Set<String> = emptySet(),
    onChoose: ((CardSpec) -> Unit)? = null,
) {
    // Null means no preview. The state object itself goes to the content, so its writes open or
    // close the overlay.
    val stackInspection = remember { mutableStateOf<List<CardSpec>?>(null) }
    val tableScroll = rememberScrollState()
    // Close the stack preview whenever some cards become hidden.
    LaunchedEffect(hiddenIds) {
        if (hiddenIds.isNotEmpty()) stackInspection.value = null
    }
    // The border and the surface use the same 18.dp corner radius, so the outline follows the
    // surface shape.
    Surface(
        modifier = modifier.border(
            2.dp,
            Color(0xFFB88A4A),
            RoundedCornerShape(18.dp)
        ),
        shape = RoundedCornerShape(18.dp),
        color = Color(0xFF0E3D2E)
    ) {
        BoxWithConstraints(Modifier.fillMaxSize().padding(8.dp)) {
            TableSurfaceContent(
                revealedCount = revealedCount,
                flipProgress = flipProgress,
                publicSlots = publicSlots,
                cards = cards,
                places = places,
                round = round,
                tableScroll = tableScroll,
                onSlotPosition = onSlotPosition,
                onCardPosition = onCardPosition,
                hiddenIds = hiddenIds,
                highlightedIds = highlightedIds,
                onChoose = onChoose,
                stackInspection = stackInspection,
                onDeckPosition = onDeckPosition,
                cardsLeft = cardsLeft,
                humanTurn = humanTurn,
                actionText = actionText,
                secondsLeft = secondsLeft
            )
        }
    }
    // Drawn after the Surface with the caller's modifier and zIndex 12, so the preview covers the
    // same area and sits above the table. More than one card gets the family title; one card, or
    // an empty list, gets the single-card title.
    stackInspection.value?.let { stack ->
        OpponentCardsPreview(
            name = if (stack.size > 1) "Карты одной семьи" else "Карта на столе",
            cards = stack,
            modifier = modifier.zIndex(12f)
        )
    }
}
