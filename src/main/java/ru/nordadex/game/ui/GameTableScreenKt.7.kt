package ru.nordadex.game.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.nordadex.game.rules.AdditionalCombinations
import ru.nordadex.game.rules.CardSpec
import ru.nordadex.game.rules.GameNotice
import ru.nordadex.game.rules.LocalGame
import ru.nordadex.game.rules.SettlementSnapshot
import ru.nordadex.game.rules.Yagi

// This file holds part of the top-level functions of GameTableScreen.kt. This part draws the
// card content of the settlement overlay for one seat. Members used here and declared elsewhere:
// fun CapturedCardRow(label: String, cards: List<CardSpec>, compact: Boolean, modifier: Modifier, maxCardHeight: Int, showPoints: Boolean, overlapCards: Boolean)
// private fun formatRoundDelta(delta: Int): String
// fun shortYagiName(yagi: Yagi): String
// fun BubyshkaBalance(amount: Int, compact: Boolean, modifier: Modifier, darkText: Boolean, onBalancePosition: (Offset) -> Unit)
// fun BeanIcon(modifier: Modifier)

@Composable
private fun SettlementOverlayCardContent(
    frame: SettlementSnapshot,
    phase: SettlementPhase,
    balances: List<Int>,
    openingBalances: List<Int>,
    notice: GameNotice?,
    onDismissNotice: () -> Unit,
    game: LocalGame,
    deltas: List<Int>,
    scores: List<Int>,
    yagiByPlayer: List<Set<Yagi>>,
    blackCashByPlayer: List<Boolean>,
    captured: List<List<CardSpec>>,
    players: List<TablePlayer>,
    topUpCredits: List<Int>,
    basketPositions: SnapshotStateMap<Int, Offset>,
    index: Int,
) {
    Box(
        Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Every per-seat list here is read at index, so each must hold an entry for this seat
            // or the read throws.
            val yagis = yagiByPlayer[index]
            val blackCash = blackCashByPlayer[index]
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The mascot appears only when the captured cards yield at least one combination
                // name.
                if (capturedCombinationNames(captured[index]).isNotEmpty()) WealthMascot(modifier = Modifier.size(20.dp))
                Text(
                    text = players[index].name,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 16.sp,
                    maxLines = 1,
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BeanIcon(Modifier.size(16.dp))
                Text(
                    text = formatRoundDelta(deltas[index]),
                    color = if (deltas[index] >= 0) Color(0xFF166534) else Color(0xFFA51D1D),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Black,
                    lineHeight = 19.sp,
                    maxLines = 1,
                )
            }
            // Weight 1 gives this column the height left between the header rows and the balance.
            // It scrolls when its content overflows, so the balance stays at the bottom.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Карты: ${scores[index]} оч.", fontSize = 12.sp, lineHeight = 14.sp)
                CapturedCardRow(
                    label = "итоги-$index",
                    cards = captured[index].filter { it.points > 0 },
                    compact = false,
                    modifier = Modifier.height(60.dp),
                    maxCardHeight = 58,
                    showPoints = true,
                )
                yagis.forEach { yagi ->
                    Text(
                        text = shortYagiName(yagi),
                        color = Color(0xFF8A5A00),
                        fontSize = 11.sp,
                        textAlign = TextAlign.Center,
                    )
                }
                if (blackCash) Text("Тон-той яги", color = Color(0xFF8A5A00), fontSize = 11.sp)
                AdditionalCombinations.detect(captured[index]).forEach { combination ->
                    Text(
                        text = combination.displayName,
                        color = Color(0xFF8A5A00),
                        fontSize = 11.sp,
                        textAlign = TextAlign.Center,
                    )
                }
                // The top-up line shows only once settlement is READY and the credit is positive.
                if (phase == SettlementPhase.READY && topUpCredits[index] > 0) {
                    Text(
                        text = "Пополнение: +${topUpCredits[index]}",
                        color = Color(0xFF166534),
                        fontSize = 11.sp,
                    )
                }
            }
            // While animating, the shown balance is the opening balance plus this frame's change.
            // For example, 100 plus a frame change of 15 shows 115. Once READY, the final balance
            // is shown instead.
            val animatedBalance = if (phase == SettlementPhase.READY) {
                balances[index]
            } else {
                openingBalances[index] + frame.balanceChanges[index]
            }
            BubyshkaBalance(
                amount = animatedBalance,
                compact = true,
                darkText = true,
                onBalancePosition = remember(index) { { position -> basketPositions[index] = position } },
            )
        }
        val activeNotice = notice
        // The announcement is drawn after the column inside the same Box, so it covers the whole
        // card. It appears only for this seat's notice with a panel title.
        if (activeNotice != null && activeNotice.player == index && activeNotice.title in panelNoticeTitles) {
            PanelAnnouncement(activeNotice, game, Modifier.fillMaxSize(), onDismissNotice)
        }
    }
}
