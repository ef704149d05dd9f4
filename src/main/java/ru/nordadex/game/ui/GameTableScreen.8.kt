package ru.nordadex.game.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ru.nordadex.game.rules.CardSpec

// Captured cards column: splits the cards into scoring and empty ones, one row each.
@Composable
private fun CapturedCards(
    cards: List<CardSpec>,
    compact: Boolean,
    modifier: Modifier = Modifier
) {
    // An empty Box still applies the caller's modifier, so the space given to this column is kept
    // instead of collapsing.
    if (cards.isEmpty()) {
        Box(modifier)
        return
    }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        // Cards with negative points match neither filter and appear in neither row.
        val scoring = cards.filter { it.points > 0 }
        val empty = cards.filter { it.points == 0 }
        // Equal weights give both rows half the height, even when one of them is empty.
        CapturedCardRow(
            label = "очки",
            cards = scoring,
            compact = compact,
            modifier = Modifier.weight(1f)
        )
        CapturedCardRow(
            label = "пустые",
            cards = empty,
            compact = compact,
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
fun CapturedCardRow(
    label: String,
    cards: List<CardSpec>,
    compact: Boolean,
    modifier: Modifier,
    maxCardHeight: Int = 52,
    showPoints: Boolean = false,
    overlapCards: Boolean = true,
) {
    val rowState = rememberLazyListState()
    // The effect key is this list of ids, so a reorder or a changed count also resets the scroll,
    // while a change to other card fields does not.
    val cardIds = cards.map { it.id }
    // Scroll back to the first card whenever the set of cards changes
    LaunchedEffect(cardIds) {
        rowState.scrollToItem(0)
    }
    val rowModifier = modifier
        .fillMaxWidth()
        .then(if (compact) Modifier.cutoutAwarePanel() else Modifier)
    BoxWithConstraints(rowModifier) {
        cardRowContent(maxCardHeight, overlapCards, cards, compact, rowState, label, showPoints, this)
    }
}
