package ru.nordadex.game.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import ru.nordadex.game.rules.GameNotice
import ru.nordadex.game.rules.GameTiming
import ru.nordadex.game.rules.LocalGame
import ru.nordadex.game.rules.SettlementSnapshot

private data class TableAnnouncement(
    val id: String,
    val title: String,
    val subtitle: String,
    val money: Int,
    val loser: Int? = null,
)

/**
 * The phases run in this order, and each one picks its own caption.
 */
private enum class SettlementPhase { SCORE, COLLECT, DISTRIBUTE, READY }

// Body of the settlement overlay: the phase caption, the seat cards, the pot
// basket, the transfer animation, the players sitting out, the action bar,
// the notice banner and the captured-cards preview.
@Composable
private fun BoxWithConstraintsScope.settlementOverlayContent(
    game: LocalGame,
    frame: SettlementSnapshot,
    phase: SettlementPhase,
    ended: Boolean,
    tutorial: Boolean,
    players: List<TablePlayer>,
    seats: List<Int>,
    deltas: List<Int>,
    balances: List<Int>,
    yagiByPlayer: List<Int>,
    blackCashByPlayer: List<Int>,
    openingBalances: List<Int>,
    captured: List<List<String>>,
    scores: List<Int>,
    topUpCredits: List<Int>,
    entryPayments: List<Int>,
    notices: GameNotice?,
    basketPositions: SnapshotStateMap<Int, Offset>,
    basketCenterPosition: MutableState<Offset>,
    settlementInspectTarget: MutableState<Int?>,
    rootOrigin: Offset,
    canTopUp: Boolean,
    nextRoundEnabled: Boolean,
    onTopUp: () -> Unit,
    onNextRound: () -> Unit,
    onExit: () -> Unit,
    onDismissNotice: () -> Unit,
) {
    // The caption is hidden while a notice is present, so it does not sit under the banner, which
    // also aligns to the top centre.
    if (notices == null) {
        Text(
            when (phase) {
                SettlementPhase.SCORE -> "Считаем очки"
                SettlementPhase.COLLECT -> "Бубышки проигравших идут в центр"
                SettlementPhase.DISTRIBUTE -> "Бубышки уходят победителям"
                SettlementPhase.READY -> if (ended) "Партия завершена · балансы сохранены" else "Расчёт завершён"
            },
            Modifier.align(Alignment.TopCenter).padding(top = 14.dp),
            color = Color.White,
            fontWeight = FontWeight.Black,
            style = MaterialTheme.typography.headlineSmall,
        )
    }
    // Seat cards fill the height left after the caption and the bottom strip, but never drop below
    // 124dp. For example, maxHeight 400dp gives 214dp, while 280dp would give 94dp and is raised
    // to 124dp.
    val panelHeight = (maxHeight - 186.dp).coerceAtLeast(124.dp)
    Row(
        Modifier.align(Alignment.TopCenter).padding(top = 52.dp).fillMaxWidth().padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each seat is a player index, so every per-player list (deltas, balances, captured and
        // the rest) must hold an entry for it.
        seats.forEach { i ->
            val deltaColor = when {
                deltas[i] > 0 -> Color(0xFFDDF4DF)
                deltas[i] < 0 -> Color(0xFFFFE1DE)
                else -> Color.White
            }
            // Pressing sets the inspect target to this seat and releasing clears it, so the
            // preview below lasts only as long as the hold.
            Card(
                Modifier.weight(1f).height(panelHeight)
                    .holdToInspect({ settlementInspectTarget.value = if (it) i else null }),
                colors = CardDefaults.cardColors(containerColor = deltaColor),
            ) {
                settlementOverlaySeatCard(
                    notices,
                    i,
                    game,
                    onDismissNotice,
                    yagiByPlayer,
                    blackCashByPlayer,
                    phase,
                    balances,
                    openingBalances,
                    frame,
                    captured,
                    players,
                    deltas,
                    scores,
                    topUpCredits,
                    basketPositions,
                )
            }
        }
    }
    val potBalances = frame.pot
    SettlementBasket(potBalances, Modifier.align(Alignment.BottomCenter).padding(bottom = 52.dp), onCenter = {
        basketCenterPosition.value = it
    })
    // The transfer layer exists only while bubyshki move. COLLECT animates with collecting set and
    // DISTRIBUTE without it, using the basket centre that SettlementBasket reports through
    // onCenter.
    if (phase == SettlementPhase.COLLECT || phase == SettlementPhase.DISTRIBUTE) {
        BubyshkaTransferLayer(
            frame = frame,
            collecting = phase == SettlementPhase.COLLECT,
            basketPositions = basketPositions,
            center = basketCenterPosition.value,
            rootOrigin = rootOrigin,
            modifier = Modifier.fillMaxSize()
        )
    }
    // On larger tables the players outside the settlement are listed along the bottom.
    if (players.size > 5) Row(
        Modifier.align(Alignment.BottomStart).padding(start = 14.dp, bottom = 54.dp)
            .width(maxWidth / 2 - 78.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Only players missing from seats are listed. The row takes half the width minus 78dp, so
        // 800dp wide gives 322dp shared by these cards.
        players.indices.filterNot { it in seats }.forEach { i ->
            Card(modifier = Modifier.weight(1f).height(72.dp), colors = CardDefaults.cardColors(containerColor = Color(0xFFE7ECE8))) {
                Column(
                    Modifier.fillMaxSize().padding(horizontal = 8.dp, vertical = 5.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        players[i].name,
                        color = Color(0xFF253A30),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 17.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        "Пропуск кона",
                        color = Color(0xFF52645A),
                        fontSize = 11.sp,
                        lineHeight = 14.sp,
                        maxLines = 1,
                    )
                    Row(
                        verticalAlignment = Alignment.CenterVertically, horizontalArrangement =
                            Arrangement.spacedBy(5.dp)
                    ) {
                        BubyshkaBalance(balances[i], compact = true, darkText = true)
                        // getOrElse lets entryPayments be shorter than players. A missing entry
                        // counts as 0, so the indexed read below runs only when the entry exists.
                        if (entryPayments.getOrElse(i) { 0 } > 0) Text(
                            "+${entryPayments[i]}",
                            color = Color(0xFF166534),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 14.sp,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
    // The action bar appears only once the settlement reaches READY, scaling and fading in over
    // GameTiming.millis(300).
    AnimatedVisibility(
        phase == SettlementPhase.READY,
        Modifier.align(Alignment.BottomCenter).padding(bottom = 12.dp),
        enter = scaleIn(tween(GameTiming.millis(300))) + fadeIn(tween(GameTiming.millis(300)))
    ) {
        settlementOverlayActions(canTopUp, onTopUp, ended, onNextRound, nextRoundEnabled, onExit, tutorial)
    }

    notices?.let {
        // Titles in panelNoticeTitles get no top banner. The seat cards receive the same notice.
        if (notices.title in panelNoticeTitles)
            return@let
        // notices.player must be a valid index into players. The player's name is put before the
        // subtitle, and loser stays null.
        val playerAnnouncemeht = TableAnnouncement(
            notices.id,
            notices.title,
            players[notices.player].name + " · " + notices.subtitle,
            notices.wealth,
        )
        AnnouncementOverlay(
            announcement = playerAnnouncemeht,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 5.dp),
            onDismiss = onDismissNotice
        )
    }
    // The target must index both players and captured. The preview is capped at 70% of the height
    // or 270dp, whichever is smaller (300dp tall gives 210dp), and zIndex 12 keeps it above the
    // other layers.
    settlementInspectTarget.value?.let {
        val inspectOwner = players[it].name
        val inspectCards = captured[it]
        OpponentCardsPreview(
            name = inspectOwner,
            cards = inspectCards,
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth(.8f)
                .height(minOf(maxHeight * .7f, 270.dp))
                .zIndex(12f),
        )
    }
}
