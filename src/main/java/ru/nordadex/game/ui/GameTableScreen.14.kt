package ru.nordadex.game.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.nordadex.game.rules.CardSpec

@Composable
internal fun OpponentCardsPreviewContent(name: String, cards: List<CardSpec>) {
    Box(modifier = Modifier.padding(12.dp), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Total over every captured card. With no cards it is 0, so the header reads "name · 0
            // оч.".
            val points = cards.sumOf { it.points }
            Text(text = "$name · $points оч.", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            if (cards.isEmpty()) {
                Text(
                    text = "Пока нет взятых карт",
                    modifier = Modifier.padding(12.dp),
                    color = Color.White
                )
            } else {
                // Cards above zero go to the first row and cards at exactly zero go to the second.
                val pointCards = cards.filter { it.points > 0 }
                val emptyCards = cards.filter { it.points == 0 }
                Text(text = "Очковые карты", color = Color(0xFFF6C453), fontSize = 12.sp)
                if (pointCards.isNotEmpty()) {
                    // Both rows take weight 1f, so they split the column's remaining height
                    // equally. If only one row is shown, it takes all of that height.
                    CapturedCardRow(
                        label = "просмотр-очки",
                        cards = pointCards,
                        compact = false,
                        modifier = Modifier.weight(1f),
                        maxCardHeight = 160,
                        showPoints = true,
                        overlapCards = false
                    )
                }
                if (emptyCards.isNotEmpty()) {
                    Text(text = "Пустышки", color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
                    CapturedCardRow(
                        label = "просмотр-пустые",
                        cards = emptyCards,
                        compact = false,
                        modifier = Modifier.weight(1f),
                        maxCardHeight = 160,
                        overlapCards = false
                    )
                }
            }
        }
    }
}

@Composable
private fun YagiMark(count: Int) {
    // Zero or a negative count draws nothing, not even the mascot.
    if (count <= 0) return
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        WealthMascot(Modifier.size(16.dp))
        // A single one shows the word itself, and more show a multiplier. For example, 3 gives
        // "×3".
        val text = if (count == 1) "ЯГИ" else "×$count"
        Text(
            text = text,
            color = Color(0xFFF6C453),
            fontSize = 10.sp,
            fontWeight = FontWeight.Black,
            lineHeight = 12.sp
        )
    }
}
