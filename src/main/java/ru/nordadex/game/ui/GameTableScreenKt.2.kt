package ru.nordadex.game.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import ru.nordadex.game.rules.CaptureHints
import ru.nordadex.game.rules.CardSpec
import ru.nordadex.game.rules.GameNotice
import ru.nordadex.game.rules.GamePhase
import ru.nordadex.game.rules.LocalGame
import ru.nordadex.game.rules.TutorialGame

// Lays out the table area and the seats around it with their animated positions.
@Composable
private fun BoxWithConstraintsScope.layoutGameTable(
    model: GameViewModel,
    game: LocalGame,
    opponents: List<Int>,
    spectators: List<Int>,
    panelNotice: GameNotice?,
    departure: GameNotice?,
    departureMoving: Boolean,
    ownHandWidth: Dp,
    departureAnimationMillis: Int,
    departedOrder: List<Int>,
    visualSeats: List<Int>,
    playerPositions: SnapshotStateMap<Int, Offset>,
    inspectPlayer: MutableState<Int?>,
    cardPositions: SnapshotStateMap<String, Offset>,
    handPositions: SnapshotStateMap<Int, Offset>,
    tablePosition: MutableState<Offset>,
    deckPosition: MutableState<Offset>,
    topHeight: Dp,
    sideWidth: Dp,
    sideSeats: Boolean,
    tableHiddenIds: Set<Int>,
    displayedGame: LocalGame,
    showTurnTimer: Boolean,
    actionText: String,
) {
    val areaWidth = maxWidth
    val areaHeight = maxHeight
    val spectatorHeight = if (spectators.isEmpty()) 0.dp else 43.dp
    val availableHeight = (areaHeight - spectatorHeight - 5.dp).coerceAtLeast(40.dp)
    val sidePanelWidth = minOf(sideWidth, areaWidth * .28f)
    // Split opponents: the first two go left (reversed), up to two from the end go right, and the
    // rest sit opposite. With 5 opponents [a,b,c,d,e]: left=[b,a], right=[d,e], opposite=[c]. With
    // 3: left=[b,a], right=[c], opposite is empty.
    val left = opponents.take(2).reversed()
    val right = opponents.takeLast((opponents.size - 2).coerceIn(0, 2))
    val opposite = opponents.drop(2).dropLast(right.size)
    val tableW = if (sideSeats) areaWidth - sidePanelWidth * 2 - 12.dp else areaWidth
    val handHeaderHeight = 41.dp
    val sideFanH = (availableHeight - handHeaderHeight - 45.dp) / 3f
    // A fanned hand is about 1.32*H wide, while a card is approximately 210/324 as wide as it is high.
    // Fit the widest human hand on the table into the same measured table area.
    val fannedHandH = ((tableW - 70.dp) / 5f - 6.dp) / 1.32f * 324f / 210f
    // minOf picks the tightest limit, but the result never drops below 28dp, even if every limit
    // is smaller.
    val reservedHandHeight = minOf(100.dp, sideFanH, fannedHandH).coerceAtLeast(28.dp)
    // With nobody opposite, the table starts right under the spectator strip.
    val middleTop = if (opposite.isEmpty()) 0.dp else handHeaderHeight + reservedHandHeight
    val tableX = if (sideSeats) sidePanelWidth + 6.dp else 0.dp
    val tableY = spectatorHeight + if (sideSeats) middleTop else topHeight + 5.dp
    val tableH = (areaHeight - tableY).coerceAtLeast(30.dp)
    // Same fit as fannedHandH, but it is measured against the final table width for the closed
    // hands drawn on the badges.
    val closedFanH = ((tableW - 70.dp) / 5f - 6.dp) / 1.32f * 324f / 210f
    val closedHandHeight =
        minOf(((tableH - 42.dp) / 2f - 4.dp).coerceAtLeast(8.dp), closedFanH, 100.dp)
            .coerceAtLeast(8.dp)
    TableSurface(
        cards = game.table, deckSize = game.deck.size,
        remainingSeconds = game.remainingSeconds(model.now),
        showTurnTimer = showTurnTimer,
        revealed = game.revealed, hiddenIds = tableHiddenIds,
        initialIds = game.initialTriples, places = game.places, round = game.round,
        actionHint = actionText,
        revealProgress = if (game.phase == GamePhase.REVEAL) {
            // Once 8 or more are revealed, progress is pinned to 1 regardless of elapsed time.
            if (game.revealed >= 8) 1f else {
                ((model.now - game.phaseStarted).toFloat() /
                    game.duration()).coerceIn(0f, 1f)
            }
        } else null,
        onTablePosition = remember { { card, position -> cardPositions["table-${card.id}"] = position } },
        onDeckPosition = remember { { offset -> deckPosition.value = offset } },
        onSlotPosition = remember { { slot, position -> cardPositions["slot-$slot"] = position } },
        modifier = Modifier.offset(tableX, tableY).size(tableW, tableH).onGloballyPositioned {
            tablePosition.value = it.boundsInRoot().center
        },
        highlightedIds = if (model.tutorial) {
            game.table.filter {
                game.hands[0].firstOrNull { card ->
                    card.id == TutorialGame.recommendedCard(game)
                }?.family == it.family
            }.map { it.id }.toSet()
        } else {
            CaptureHints.tableIds(
                game.hands[0], game.table,
                game.humanTurn && game.phase == GamePhase.TURN,
                model.now, game.turnDeadline,
            )
        },
    )

    // Seat 0 gets a badge only when it is not among the visual seats or while it departs.
    val visibleSeats = game.hands.indices.filter { seat ->
        seat != 0 || seat !in visualSeats || departure?.player == 0
    }
    visibleSeats.forEach { seat ->
        key(game.round, seat) {
            val isSpectator = seat in spectators
            val compactPanel = compactSeatPanel(isSpectator, seat in game.seats)
            // A departed seat keeps its departure order in the spectator row. indexOf returns -1
            // when absent, which is clamped to slot 0.
            val spectatorIndex =
                (if (seat in departedOrder) departedOrder.indexOf(seat) else spectators.indexOf(seat))
                    .coerceAtLeast(0)
            val compactWidth = (areaWidth - 10.dp) / 3f
            val sideGroup = when (seat) {
                in left -> left
                in right -> right
                else -> opposite
            }
            val sideIndex = sideGroup.indexOf(seat).coerceAtLeast(0)
            val normalIndex = opponents.indexOf(seat).coerceAtLeast(0)
            val fullWidth = when {
                // The divisor is clamped to 1 so an empty opponent list cannot divide by zero.
                !sideSeats -> (areaWidth - 5.dp * (opponents.size - 1)) /
                    opponents.size.coerceAtLeast(1)
                seat !in left && seat !in right -> (tableW - 5.dp * (opposite.size - 1)) /
                    opposite.size.coerceAtLeast(1)
                else -> sidePanelWidth
            }
            val fullHeight = when {
                !sideSeats -> topHeight
                seat !in left && seat !in right -> middleTop - 5.dp
                else -> (availableHeight - 6.dp * (sideGroup.size - 1)) /
                    sideGroup.size.coerceAtLeast(1)
            }
            val targetWidth = if (compactPanel) compactWidth else fullWidth
            val targetHeight = if (compactPanel) 38.dp else fullHeight
            val targetX = when {
                isSpectator -> spectatorIndex * (compactWidth + 5.dp)
                !sideSeats -> normalIndex * (fullWidth + 5.dp)
                seat in left -> 0.dp
                seat in right -> areaWidth - sidePanelWidth
                else -> tableX + sideIndex * (fullWidth + 5.dp)
            }
            val targetY = when {
                isSpectator -> 0.dp
                !sideSeats || (seat !in left && seat !in right) -> spectatorHeight
                else -> spectatorHeight + sideIndex * (fullHeight + 6.dp)
            }
            // Seat 0 first composes at its own-hand size and position, below the screen. It flips
            // to true after the first frame, so the animations below start from there.
            var compactStarted by remember { mutableStateOf(seat != 0) }
            LaunchedEffect(Unit) { compactStarted = true }
            val normalStart = (areaWidth - ownHandWidth) / 2f
            // Seat 0 stays off-screen while a departure is pending and not yet moving.
            val shouldMove =
                seat != 0 || (compactStarted && (departure == null || departureMoving))
            val startX = if (shouldMove) targetX else normalStart
            val startY = if (shouldMove) targetY else areaHeight + 5.dp
            val startW = if (compactStarted) targetWidth else ownHandWidth
            // 100dp matches the upper cap on reservedHandHeight.
            val startH = if (compactStarted) targetHeight else 100.dp
            val x by animateDpAsState(startX, tween(departureAnimationMillis), label = "seat-x")
            val y by animateDpAsState(startY, tween(departureAnimationMillis), label = "seat-y")
            val w by animateDpAsState(startW, tween(departureAnimationMillis), label = "seat-width")
            val h by animateDpAsState(startH, tween(departureAnimationMillis), label = "seat-height")
            // The departing seat gets zIndex 2 so it is drawn over the other badges while it
            // animates.
            SeatBadge(
                player = seat,
                game = displayedGame,
                modifier = Modifier.offset(x, y).size(w, h).zIndex(
                    if (departure?.player == seat) 2f else 1f
                ),
                onPositioned = remember(seat) { { offset -> playerPositions[seat] = offset } },
                onInspect = remember(seat) {
                    { pressed ->
                        if (pressed) inspectPlayer.value = seat else {
                            // Release clears the inspection only if this seat still owns it, so a
                            // late release cannot cancel another seat's press.
                            if (inspectPlayer.value == seat) {
                                inspectPlayer.value = null
                            }
                        }
                    }
                },
                onHandPosition = remember(seat) { { offset -> handPositions[seat] = offset } },
                compact = compactPanel, notice = panelNotice?.takeIf { it.player == seat },
                onDismissNotice = remember(model) { model::onPanelDismissed },
                hideNotice = departureMoving, handHeight = closedHandHeight,
                facing = when {
                    // Side panels face the table: the left column faces right and the right column
                    // faces left.
                    sideSeats && seat in left -> TableFacingEdge.RIGHT
                    sideSeats && seat in right -> TableFacingEdge.LEFT
                    else -> TableFacingEdge.BOTTOM
                },
            )
        }
    }
}
