package ru.nordadex.game.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import ru.nordadex.game.rules.CardSpec
import ru.nordadex.game.rules.GameNotice
import ru.nordadex.game.rules.LocalGame
import ru.nordadex.game.rules.SettlementSnapshot
import ru.nordadex.game.rules.SettlementTimeline
import ru.nordadex.game.rules.Yagi

@Composable
private fun SettlementOverlay(
    game: LocalGame,
    players: List<TablePlayer>,
    scores: List<Int>,
    deltas: List<Int>,
    yagiByPlayer: List<Set<Yagi>>,
    balances: List<Int>,
    phase: SettlementPhase,
    onNextRound: () -> Unit,
    modifier: Modifier = Modifier,
    blackCashByPlayer: List<Boolean>,
    openingBalances: List<Int>,
    elapsedMillis: Float,
    topUpCredits: List<Int>,
    nextRoundEnabled: Boolean,
    rootOrigin: Offset,
    canTopUp: Boolean,
    onTopUp: () -> Unit,
    ended: Boolean,
    onExit: () -> Unit,
    notices: GameNotice,
    onDismissNotice: () -> Unit,
    captured: List<List<CardSpec>>,
    seats: List<Int>,
    entryPayments: List<Int>,
    tutorial: Boolean = false
) {
    // Each phase picks what the settlement shows. SCORE starts every player at zero with no
    // flights. COLLECT and DISTRIBUTE take their state from the timeline at elapsedMillis. READY
    // shows the full deltas as balances.
    val snapshot = when (phase) {
        // The zero list has one entry per player, matching the size of the lists built in the
        // other phases.
        SettlementPhase.SCORE -> SettlementSnapshot(score = 0, balances = List(players.size) { 0 }, flights = emptyList())
        SettlementPhase.COLLECT -> SettlementTimeline.snapshot(deltas, collecting = true, elapsedMillis = elapsedMillis)
        SettlementPhase.DISTRIBUTE -> SettlementTimeline.snapshot(deltas, collecting = false, elapsedMillis = elapsedMillis)
        SettlementPhase.READY -> SettlementSnapshot(score = 0, balances = deltas, flights = emptyList())
    }
    // These are remembered without keys, so stored offsets last across recompositions and phase
    // changes while the overlay stays shown.
    val positions = remember { mutableStateMapOf<Any, Offset>() }
    // This stays null until the content reports the centre offset through onCenterPositioned.
    var centerPosition by remember { mutableStateOf<Offset?>(null) }
    // Null means no player is being inspected.
    var inspect by remember { mutableStateOf<Int?>(null) }

    BoxWithConstraints(
        modifier
            .background(Color.Black.copy(alpha = 0.88f))
            // Swallows taps so they don't fall through to the table beneath
            .clickable(enabled = true, onClick = {})
    ) {
        SettlementOverlayContent(
            game = game,
            players = players,
            scores = scores,
            deltas = deltas,
            yagiByPlayer = yagiByPlayer,
            balances = balances,
            phase = phase,
            onNextRound = onNextRound,
            blackCashByPlayer = blackCashByPlayer,
            openingBalances = openingBalances,
            snapshot = snapshot,
            positions = positions,
            rootOrigin = rootOrigin,
            centerPosition = centerPosition,
            onCenterPositioned = { centerPosition = it },
            inspect = inspect,
            onInspect = { inspect = it },
            captured = captured,
            seats = seats,
            entryPayments = entryPayments,
            topUpCredits = topUpCredits,
            canTopUp = canTopUp,
            onTopUp = onTopUp,
            nextRoundEnabled = nextRoundEnabled,
            ended = ended,
            onExit = onExit,
            notices = notices,
            onDismissNotice = onDismissNotice,
            tutorial = tutorial
        )
    }
}

/**
 * The when above is an exhaustive expression, so a new constant here needs its own snapshot
 * branch.
 */
enum class SettlementPhase { SCORE, COLLECT, DISTRIBUTE, READY }
