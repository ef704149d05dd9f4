/*
 * Shows a centered release-notes card with a scrollable list of changes and a full-width button
 * that reports the read through onRead. The SHOW_RELEASE_NOTES constant sits beside it as a
 * compile-time switch. The screen keeps no state of its own beyond the scroll position, so
 * dismissing it or remembering that the notes were seen is left to whoever supplies onRead. A
 * private helper lays out card faces looked up by id in HatoDeck and sizes them from the available
 * width.
 */
package ru.nordadex.game.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import ru.nordadex.game.rules.HatoDeck

/**
 * Compile-time flag set to false; ReleaseNotesScreen does not read it, so the screen renders
 * whenever it is composed.
 */
const val SHOW_RELEASE_NOTES: Boolean = false

@Composable
fun ReleaseNotesScreen(
    onRead: () -> Unit,
) {
    // The background is applied before safeDrawingPadding, so the colour reaches under system bars
    // and cutouts while the card stays inside the safe area with a further 16dp margin.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF142922))
            .safeDrawingPadding()
            .padding(16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // On wide screens the card stops at 560dp; on narrower ones fillMaxWidth takes the whole
        // padded width.
        Surface(
            modifier = Modifier
                .widthIn(max = 560.dp)
                .fillMaxWidth(),
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surface,
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // weight with fill = false lets this column take only the height its text needs.
                // It shrinks and scrolls when the text is taller than the space left, so the
                // button below stays on screen.
                Column(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The heading semantics let screen readers announce this title as a heading
                    // and jump to it.
                    Text(
                        text = "Что нового в Хато",
                        style = MaterialTheme.typography.headlineSmall,
                        modifier = Modifier.semantics { heading() },
                    )

                    Text("Визуальные доработки.")
                    Text("Настройки доступны прямо за столом.")
                    Text("При минусе бубышки пополняются автоматически по прежним условиям.")
                }

                // The 48dp minimum height keeps a usable touch target; tapping only calls onRead.
                Button(
                    onClick = onRead,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primaryContainer,
                        contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                    ),
                ) {
                    Text("ок")
                }
            }
        }
    }
}

/**
 * Draws a caption above card faces. Every id in cardIds must match a card in HatoDeck.cards, or
 * first throws NoSuchElementException.
 */
@Composable
private fun ReleaseNoteCombination(
    text: String,
    cardIds: List<String>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(text)
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // Exactly ten cards switch to the paired, wrapping layout; any other count goes on a
            // single row.
            if (cardIds.size == 10) {
                val pairGap = 4.dp
                // Two pairs per line: 4 cards with gaps 4 + 10 + 4
                val cardWidth = ((maxWidth - 18.dp) / 4).coerceAtMost(54.dp)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // chunked(2) yields five pairs. The width formula makes exactly two pairs fill
                    // a line, e.g. 300dp gives (300 - 18) / 4 = 70.5dp. Once the 54dp cap applies
                    // on wider rows, FlowRow can fit more pairs per line.
                    cardIds.chunked(2).forEach { pair ->
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(pairGap),
                            verticalAlignment = Alignment.Top,
                        ) {
                            pair.forEach { cardId ->
                                val card = HatoDeck.cards.first { it.id == cardId }
                                HatoCardFace(card, Modifier.width(cardWidth))
                            }
                        }
                    }
                }
            } else {
                val gap = 6.dp
                // Width is what remains after the gaps, split evenly and capped at 70dp. Three
                // cards in 200dp give (200 - 12) / 3 ≈ 62.7dp, while in 400dp they stop at 70dp.
                val cardWidth = ((maxWidth - gap * (cardIds.size - 1)) / cardIds.size).coerceAtMost(70.dp)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(gap),
                    verticalAlignment = Alignment.Top,
                ) {
                    cardIds.forEach { cardId ->
                        val card = HatoDeck.cards.first { it.id == cardId }
                        HatoCardFace(card, Modifier.width(cardWidth))
                    }
                }
            }
        }
    }
}
