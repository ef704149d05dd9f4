/*
 * Draws the end-of-round settlement overlay for an online game: a dimmed full-screen layer that
 * swallows taps, a phase-dependent heading, one panel per player who played the round, and a
 * compact row for players who sat it out. Each panel shows the player's captured cards, their
 * detected combinations and the signed balance change. During COLLECT and DISTRIBUTE, the time
 * elapsed in the frame's phase is rescaled onto the SettlementTimeline length. The resulting
 * per-player balance changes shift the shown balances, while OnlineSettlementMotion animates coins
 * between measured balance positions and the basket. The balance widgets write their root
 * positions into a shared map keyed by index in the full player list, and the motion layer reads
 * that map. The bottom bar shows reseat ballot or next-round status, or a close button in
 * historical mode.
 */
package ru.nordadex.game.online

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.nordadex.game.protocol.PlayerSnapshot
import ru.nordadex.game.protocol.PresentationFrame
import ru.nordadex.game.protocol.PublicPlayerState
import ru.nordadex.game.protocol.ReseatStatus
import ru.nordadex.game.rules.AdditionalCombinations
import ru.nordadex.game.rules.CardSpec
import ru.nordadex.game.rules.GamePhase
import ru.nordadex.game.rules.HatoDeck
import ru.nordadex.game.rules.SettlementTimeline
import ru.nordadex.game.rules.YagiDetector
import ru.nordadex.game.ui.BubyshkaBalance
import ru.nordadex.game.ui.BubyshkaTransferLayer
import ru.nordadex.game.ui.CapturedCardRow
import ru.nordadex.game.ui.OpponentCardsPreview
import ru.nordadex.game.ui.SettlementBasket
import ru.nordadex.game.ui.holdToInspect
import ru.nordadex.game.ui.shortYagiName

/**
 * True only when the snapshot's phase is one of SCORE, COLLECT, DISTRIBUTE, READY or ENDED; a new
 * set is built on every call.
 */
fun PlayerSnapshot.hasSettlement(): Boolean =
    phase in setOf(GamePhase.SCORE, GamePhase.COLLECT, GamePhase.DISTRIBUTE, GamePhase.READY, GamePhase.ENDED)

/**
 * Gains get a plus sign, losses a typographic minus with the magnitude, and zero a plus-minus
 * sign: 5 gives "+5", -3 gives "−3".
 */
fun settlementLabel(delta: Int): String = when {
    delta > 0 -> "+$delta"
    // Negating after widening to Long keeps Int.MIN_VALUE from overflowing back to a negative
    // number.
    delta < 0 -> "\u2212${-delta.toLong()}"
    else -> "\u00B10"
}

/**
 * `now` is compared against the frame's phase start, the ballot closing time and the next-round
 * time, so it must share their clock. `historical` freezes balances, hides notices and motion, and
 * shows a close button instead of status. `panelNotice` is a separate frame whose notice overlays
 * one player's panel.
 */
@Composable
fun OnlineSettlementScreen(
    frame: PresentationFrame,
    model: OnlineLobbyModel,
    now: Long,
    historical: Boolean,
    onClose: () -> Unit,
    onLeave: () -> Unit,
    panelNotice: PresentationFrame? = null,
) {
    val snapshot = frame.snapshot
    // Built once per composition; every captured card id must exist in HatoDeck.cards, because
    // getValue throws on a missing key.
    val cards = remember { HatoDeck.cards.associateBy(CardSpec::id) }
    val players = snapshot.playersFromSelf()
    val visiblePlayers = players.filter(PublicPlayerState::playingRound)
    // Set while a panel is held via holdToInspect; when non-null, the enlarged card preview is
    // drawn at the end of the layout.
    var inspected by remember { mutableStateOf<PublicPlayerState?>(null) }
    // Root position of the overlay, refreshed on every layout and handed to the motion layer
    // alongside the root-relative balance positions.
    var origin by remember { mutableStateOf(Offset.Zero) }
    // Keys are indexes into `players`, not `visiblePlayers`, so they line up with the delta list
    // given to SettlementTimeline. Only the round panels report here, so skipped players never get
    // an entry.
    val positions = remember { mutableStateMapOf<Int, Offset>() }
    val collecting = snapshot.phase == GamePhase.COLLECT
    val distributing = snapshot.phase == GamePhase.DISTRIBUTE
    // Clamped to zero so a phase start later than `now` shows the timeline's starting state rather
    // than a negative moment.
    val timelineMillis = (now - frame.visual.phaseStartedAt).coerceAtLeast(0L).toFloat()
    // Durations of zero or less, and Long.MAX_VALUE, fall back to 1 ms. With a real 800 ms phase
    // and 400 ms elapsed, settlementMillis is half of SettlementTimeline.durationMillis.
    val timelineDuration = frame.visual.phaseDurationMillis.takeIf { it > 0L && it != Long.MAX_VALUE } ?: 1L
    // Phase progress mapped onto the settlement timeline scale.
    val settlementMillis = timelineMillis / timelineDuration * SettlementTimeline.durationMillis
    // Null outside COLLECT and DISTRIBUTE, so panels then show raw balances. The delta list
    // follows `players` order, so balanceChanges is indexed the same way.
    val transfer = when {
        collecting -> SettlementTimeline.snapshot(players.map(PublicPlayerState::settlementDelta), collecting = true, elapsedMillis = settlementMillis)
        distributing -> SettlementTimeline.snapshot(players.map(PublicPlayerState::settlementDelta), collecting = false, elapsedMillis = settlementMillis)
        else -> null
    }
    // The empty tap handler consumes taps so they do not reach whatever lies under the overlay.
    BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.88f))
        .pointerInput(Unit) { detectTapGestures {} }.onGloballyPositioned { origin = it.positionInRoot() }) {
        // Below 360 dp of height the heading, reserved space and card strip all shrink.
        val compact = maxHeight < 360.dp
        // Reserves 156 or 188 dp for heading and bottom rows, with a 110 dp floor. At 400 dp the
        // panels get 212 dp; at 250 dp (compact) the 94 dp result is raised to 110 dp.
        val panelHeight = (maxHeight - if (compact) 156.dp else 188.dp).coerceAtLeast(110.dp)
        // Branch order matters: historical wins even during COLLECT, and any phase past
        // distribution falls to the final heading.
        Text(
            when {
                historical -> "\u0418\u0442\u043E\u0433\u0438 \u043A\u043E\u043D\u0430 ${snapshot.round}"
                collecting -> "\u0411\u0443\u0431\u044B\u0448\u043A\u0438 \u043F\u0440\u043E\u0438\u0433\u0440\u0430\u0432\u0448\u0438\u0445 \u0438\u0434\u0443\u0442 \u0432 \u0446\u0435\u043D\u0442\u0440"
                distributing -> "\u0411\u0443\u0431\u044B\u0448\u043A\u0438 \u0443\u0445\u043E\u0434\u044F\u0442 \u043F\u043E\u0431\u0435\u0434\u0438\u0442\u0435\u043B\u044F\u043C"
                snapshot.phase == GamePhase.SCORE -> "\u041A\u043E\u043D ${snapshot.round} \u00B7 \u0441\u0447\u0438\u0442\u0430\u0435\u043C \u043E\u0447\u043A\u0438"
                else -> "\u041A\u043E\u043D ${snapshot.round} \u00B7 \u0440\u0430\u0441\u0447\u0451\u0442 \u0437\u0430\u0432\u0435\u0440\u0448\u0451\u043D"
            },
            Modifier.align(Alignment.TopCenter).padding(top = 8.dp), Color.White,
            fontSize = if (compact) 18.sp else 22.sp, fontWeight = FontWeight.Bold,
        )
        Row(
            Modifier.align(Alignment.TopCenter).padding(start = 12.dp, end = 12.dp, top = 40.dp).fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top,
        ) {
            // Equal weights split the row width evenly among the players in the round.
            visiblePlayers.forEach { player ->
                val captures = remember(player.capturedCardIds) { player.capturedCardIds.map(cards::getValue) }
                // Holding sets this player as inspected and releasing clears it; the background
                // tint is picked by the sign of settlementDelta.
                Card(
                    Modifier.weight(1f).height(panelHeight)
                        .holdToInspect({ inspected = if (it) player else null }), colors = CardDefaults.cardColors(
                        when {
                            player.settlementDelta > 0 -> Color(0xFFDDF4DF)
                            player.settlementDelta < 0 -> Color(0xFFFFE1DE)
                            else -> Color.White
                        },
                    ),
                ) {
                    Box(Modifier.fillMaxSize()) {
                        Column(Modifier.fillMaxSize().padding(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(player.player.name, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                        // A zero delta uses the same text colour as a gain.
                        Text(
                            settlementLabel(player.settlementDelta),
                            color = if (player.settlementDelta >= 0) Color(0xFF166534) else Color(0xFFA51D1D),
                            fontSize = 18.sp, fontWeight = FontWeight.Black,
                        )
                        Column(
                            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // Counts points of all captured cards, while the row below shows only
                            // cards worth more than zero.
                            val captureScore = captures.sumOf(CardSpec::points)
                            Text("\u041A\u0430\u0440\u0442\u044B: $captureScore \u043E\u0447.", fontSize = 12.sp)
                            // The key string embeds the player id so each panel's row is distinct.
                            CapturedCardRow(
                                "online-score-${player.player.playerId}", captures.filter { it.points > 0 },
                                false, Modifier.height(if (compact) 38.dp else 58.dp), if (compact) 38 else 58, true,
                            )
                            // Lists one line per combination YagiDetector finds, an extra line
                            // when hasBlackCash holds, then each AdditionalCombinations match.
                            YagiDetector.detect(captures).forEach {
                                Text(shortYagiName(it), color = Color(0xFF8A5A00), fontSize = 11.sp)
                            }
                            if (YagiDetector.hasBlackCash(captures)) {
                                Text("\u0422\u043E\u043D-\u0442\u043E\u0439 \u044F\u0433\u0438", color = Color(0xFF8A5A00), fontSize = 11.sp)
                            }
                            AdditionalCombinations.detect(captures).forEach {
                                Text(it.displayName, color = Color(0xFF8A5A00), fontSize = 11.sp)
                            }
                            // Top-ups are shown only once settlement is READY or ENDED, after the
                            // balances have been updated.
                            if (snapshot.phase in setOf(GamePhase.READY, GamePhase.ENDED)) {
                                val opening = model.settlementOpeningBalances[player.player.playerId]
                                if (opening != null) {
                                    // Whatever balance exceeds opening plus settlement counts as a
                                    // top-up: opening 100, delta -30, balance 120 gives 50. Long
                                    // arithmetic avoids Int overflow, and a player without a
                                    // recorded opening balance shows nothing.
                                    val rebuy = player.balance.toLong() - opening - player.settlementDelta
                                    if (rebuy > 0) {
                                        Text("\u041F\u043E\u043F\u043E\u043B\u043D\u0435\u043D\u0438\u0435: +$rebuy", color = Color(0xFF166534), fontSize = 11.sp)
                                    }
                                }
                            }
                            // Wording follows the sign of the delta, with the same Long widening
                            // as settlementLabel for the magnitude.
                            Text(
                                when {
                                    player.settlementDelta < 0 -> "\u041E\u0442\u0434\u0430\u043B ${-player.settlementDelta.toLong()}"
                                    player.settlementDelta > 0 -> "\u041F\u043E\u043B\u0443\u0447\u0438\u043B ${player.settlementDelta}"
                                    else -> "\u0411\u0435\u0437 \u0432\u044B\u043F\u043B\u0430\u0442\u044B"
                                },
                                fontSize = 11.sp,
                            )
                        }
                        // Index in the full list, matching the order of the deltas passed to
                        // SettlementTimeline and the keys of `positions`.
                        val animatedIndex = players.indexOf(player)
                        // While a transfer runs, the shown balance is the final balance plus this
                        // player's timeline balance change; historical views and other phases show
                        // the stored balance.
                        val shownBalance = if (historical || transfer == null) player.balance else
                            player.balance + transfer.balanceChanges[animatedIndex]
                        // Reports the widget's position so coins can fly to or from it.
                        BubyshkaBalance(
                            shownBalance, true,
                            onBalancePosition = { positions[animatedIndex] = it },
                        )
                        }
                        // The notice appears only in live view, for the same round, and on the
                        // panel whose player id matches. requireNotNull cannot fail, because the
                        // match requires a non-null notice. Drawn after the Column, it sits on top
                        // of the panel.
                        panelNotice?.takeIf {
                            !historical && it.snapshot.round == snapshot.round &&
                                it.visual.notice?.playerId == player.player.playerId
                        }?.let { OnlinePanelAnnouncement(requireNotNull(it.visual.notice), it.snapshot, Modifier.fillMaxSize()) }
                    }
                }
            }
        }
        // Sits above the bottom bar; these players show plain balances with no transfer offset.
        val skippedPlayers = players.filterNot(PublicPlayerState::playingRound)
        if (skippedPlayers.isNotEmpty()) {
            Row(
                Modifier.align(Alignment.BottomCenter).padding(start = 12.dp, end = 12.dp, bottom = 58.dp).fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top,
            ) {
                skippedPlayers.forEach { player ->
                    Card(Modifier.weight(1f).height(62.dp), colors = CardDefaults.cardColors(Color(0xFFDCE8E1))) {
                        Box(Modifier.fillMaxSize()) {
                            Row(
                                Modifier.fillMaxSize().padding(8.dp), verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween,
                            ) {
                                Column(Modifier.weight(1f)) {
                                    Text(player.player.name, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                                    Text("\u041F\u0440\u043E\u043F\u0443\u0441\u043A \u043A\u043E\u043D\u0430", color = Color(0xFF52645A), fontSize = 11.sp)
                                }
                                // No position callback, so these balances are never coin targets.
                                BubyshkaBalance(player.balance, true)
                            }
                            // Same notice rule as the round panels.
                            panelNotice?.takeIf {
                                !historical && it.snapshot.round == snapshot.round &&
                                    it.visual.notice?.playerId == player.player.playerId
                            }?.let { OnlinePanelAnnouncement(requireNotNull(it.visual.notice), it.snapshot, Modifier.fillMaxSize()) }
                        }
                    }
                }
            }
        }
        // Motion runs only in live view during the two transfer phases.
        if (!historical && (collecting || distributing)) {
            OnlineSettlementMotion(frame, model, players, positions, origin, Modifier.fillMaxSize())
        }
        Row(Modifier.align(Alignment.BottomCenter).padding(bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            if (historical) {
                TextButton(onClose) { Text("\u0417\u0430\u043A\u0440\u044B\u0442\u044C") }
            } else {
                val ballot = snapshot.reseatBallot
                // The countdown rounds up: 1001 ms left shows 2 s, 1000 ms shows 1 s, and past the
                // deadline it shows 0.
                if (ballot?.status == ReseatStatus.OPEN) {
                    // Countdown rounded up to whole seconds.
                    val seconds = ((ballot.closesAt - now + 999L).coerceAtLeast(0L)) / 1000L
                    Text(
                        "\u041C\u0435\u0441\u0442\u043E\u0438\u043C\u0435\u043D: ${ballot.yesCount}/${ballot.requiredYes} \u00B7 $seconds \u0441",
                        color = Color(0xFFF6C453), fontSize = 12.sp,
                    )
                } else {
                    // First match wins: an accepted ballot, then a pending reseat request, then a
                    // next-round countdown, then the generic text.
                    val status = when {
                        ballot?.status == ReseatStatus.ACCEPTED -> "\u041C\u0435\u0441\u0442\u043E\u0438\u043C\u0435\u043D \u043F\u0440\u0438\u043D\u044F\u0442. \u0416\u0434\u0451\u043C \u0443\u0447\u0430\u0441\u0442\u043D\u0438\u043A\u043E\u0432."
                        snapshot.reseatRequestedAt != null -> "\u041F\u043E\u0441\u043B\u0435 \u0440\u0430\u0441\u0447\u0451\u0442\u0430 \u2014 \u0433\u043E\u043B\u043E\u0441\u043E\u0432\u0430\u043D\u0438\u0435 \u0437\u0430 \u043C\u0435\u0441\u0442\u043E\u0438\u043C\u0435\u043D"
                        frame.visual.nextRoundAt != null -> {
                            // Rounded up to whole seconds, like the ballot countdown.
                            val seconds = ((frame.visual.nextRoundAt - now + 999L).coerceAtLeast(0L)) / 1000L
                            "\u0421\u043B\u0435\u0434\u0443\u044E\u0449\u0438\u0439 \u043A\u043E\u043D \u0447\u0435\u0440\u0435\u0437 $seconds \u0441"
                        }
                        else -> "\u0420\u0430\u0441\u0447\u0451\u0442 \u0431\u0443\u0431\u044B\u0448\u0435\u043A"
                    }
                    Text(status, color = Color.White, fontSize = 12.sp)
                }
            }
            // Shown in both modes and disabled while the model reports busy.
            TextButton(onLeave, enabled = !model.busy) { Text("\u0412\u044B\u0439\u0442\u0438") }
        }
        // Drawn last with zIndex 12, so it covers the panels; ids go through getValue again and
        // must exist in the deck.
        inspected?.let { player ->
            OpponentCardsPreview(
                player.player.name, player.capturedCardIds.map(cards::getValue),
                Modifier.align(Alignment.Center).fillMaxWidth(fraction = .8f)
                    .fillMaxHeight(fraction = .7f).zIndex(12f),
            )
        }
    }
}

/**
 * Runs its own clock instead of the parent's `now`. For each snapshot revision it anchors a motion
 * clock to model.serverNow() and elapsedRealtime. It then advances clockMoment once per frame
 * while OnlineFeedback.live holds, and rebuilds the transfer snapshot from that moment.
 */
@Composable
private fun OnlineSettlementMotion(
    frame: PresentationFrame,
    model: OnlineLobbyModel,
    players: List<PublicPlayerState>,
    positions: Map<Int, Offset>,
    origin: Offset,
    modifier: Modifier,
) {
    val revision = frame.snapshot.revision
    // Keyed by revision, so a new snapshot re-anchors the clock and restarts the frame loop below.
    val motionClock = remember(revision) { OnlineMotionClock(model.serverNow(), SystemClock.elapsedRealtime()) }
    var clockMoment by remember(revision) { mutableLongStateOf(motionClock.now(SystemClock.elapsedRealtime())) }
    LaunchedEffect(revision) {
        // Checked before every frame; once it turns false the effect ends and clockMoment stays at
        // its last value.
        while (OnlineFeedback.live(frame, clockMoment)) {
            withFrameNanos { clockMoment = motionClock.now(SystemClock.elapsedRealtime()) }
        }
    }
    // Elapsed time is clamped at zero and the duration floored at 1 ms before scaling: 300 ms into
    // a 600 ms phase maps to half the timeline.
    val animationMoment =
        (clockMoment - frame.visual.phaseStartedAt).coerceAtLeast(0L).toFloat() /
            frame.visual.phaseDurationMillis.coerceAtLeast(1L).toFloat() *
            SettlementTimeline.durationMillis
    // Any phase other than COLLECT is treated as distributing; the caller invokes this only in
    // COLLECT or DISTRIBUTE.
    val collecting = frame.snapshot.phase == GamePhase.COLLECT
    val transfer = SettlementTimeline.snapshot(players.map(PublicPlayerState::settlementDelta), collecting, animationMoment)
    // Null until the basket reports its position; it is not keyed by revision, so it survives
    // snapshot changes.
    var measuredCenter by remember { mutableStateOf<Offset?>(null) }
    Box(modifier) {
        SettlementBasket(
            transfer.pot, Modifier.align(Alignment.BottomCenter).padding(bottom = 36.dp),
            onPosition = { measuredCenter = it },
        )
        // Drawn after the basket, so coins pass over it; it receives the balance positions, the
        // basket position and the overlay origin.
        BubyshkaTransferLayer(transfer, collecting, positions, measuredCenter, origin, Modifier.fillMaxSize())
    }
}
