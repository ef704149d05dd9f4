/*
 * Builds the Compose screen that lists online achievements from the lobby model's snapshot, lets
 * the player filter them, opens a details dialog and sends reward claims. AchievementsScreen reads
 * model.achievements, narrows the list with filteredAchievements by the selected filter, and hands
 * it to AchievementsScreenContent. That content puts ordinary entries in a fixed-height lazy grid
 * of list items and special ones in a bordered section of artwork cards. Two pieces of state are
 * shared down the tree: the saved filter index and the selected entry, whose non-null value makes
 * AchievementsScreen show the details dialog. Claims and refreshes all go through
 * model.loadAchievements, with an AchievementClaim for claims, and the AchievementView extensions
 * at the end derive tiers, progress text and reward totals from each view's tiers and progress.
 */
package ru.nordadex.game.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.nordadex.game.online.OnlineLobbyModel
import ru.nordadex.game.online.RoomBackButton
import ru.nordadex.game.protocol.AchievementSnapshot
import ru.nordadex.game.protocol.AchievementView
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.ui.Alignment.Companion.CenterHorizontally
import androidx.compose.ui.text.style.TextOverflow
import ru.nordadex.game.protocol.AchievementClaim
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.width
import kotlin.collections.chunked
import kotlin.ranges.coerceIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.material3.OutlinedButton
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import ru.nordadex.game.rules.HatoDeck
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import ru.nordadex.game.R

/**
 * Surface color for the sign-in prompt, the empty and error cards, the special achievement tiles
 * and the details dialog.
 */
private val CardCream = Color(0xFFFFF9EC)
/**
 * Accent for the selected filter, the spinner, unclaimable progress bars, the special section's
 * border and title, and the reward button.
 */
private val Gold = Color(0xFFE7BD75)

// Body of the achievements screen: title row, filter row, profile prompt,
// loading and empty states, achievement sections, error and refresh controls.
@Composable
private fun AchievementsScreenContent(
    onBack: () -> Unit,
    model: OnlineLobbyModel,
    snapshot: AchievementSnapshot?,
    entries: List<AchievementView>,
    onOnline: () -> Unit,
    selectedFilter: MutableIntState,
    selectedAchievement: MutableState<AchievementView?>,
) {
    // The title row sits outside the scrolling column below, so it stays in place while the rest
    // scrolls.
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            RoomBackButton(onBack = onBack)
            Text("Достижения", color = Cream, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        }

        // weight(1f) gives this column all the height left under the title row; the scroll
        // modifier then lets longer content move inside that space.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Without a profile only the sign-in prompt is shown; the filters, list, error box and
            // refresh button all live in the else branch.
            if (!model.hasProfile) {
                Surface(Modifier.fillMaxWidth(), RoundedCornerShape(20.dp), CardCream, Color(0xFF26372F)) {
                    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text("Войдите в онлайн", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                        Text("Достижения сохраняются в онлайн-профиле. Он появится после входа в онлайн.")
                        Button(onClick = onOnline, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
                            Text("Онлайн")
                        }
                    }
                }
            } else {
                // The filter row scrolls sideways so every label stays reachable on narrow
                // screens.
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The position in AchievementFilter.entries is what selectedFilter stores, so
                    // the enum order decides which filter a saved index restores. The current
                    // filter is drawn as a filled button and the others as text buttons; both set
                    // the same index.
                    AchievementFilter.entries.forEachIndexed { index, filter ->
                        if (selectedFilter.intValue == index) {
                            Button(
                                onClick = { selectedFilter.intValue = index },
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = Gold,
                                    contentColor = Color(0xFF253428),
                                ),
                                modifier = Modifier.heightIn(min = 48.dp),
                            ) { Text(filter.label) }
                        } else {
                            TextButton(
                                onClick = { selectedFilter.intValue = index },
                                modifier = Modifier.heightIn(min = 48.dp),
                            ) { Text(filter.label, color = Cream) }
                        }
                    }
                }

                // The spinner shows only on the first load, while no snapshot exists yet. During a
                // reload the old snapshot stays on screen and the "Обновляем…" line further down
                // marks the refresh.
                if (model.achievementBusy && snapshot == null) {
                    Box(Modifier.fillMaxWidth().padding(28.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = Gold)
                    }
                } else if (snapshot == null) {
                    // Reached when nothing is loading and no snapshot has arrived, for example
                    // before the first load is started.
                    Text("Достижения ещё не загружены.", color = Cream)
                } else if (entries.isEmpty()) {
                    // entries is the already filtered list, so the message is chosen for the
                    // current filter: an empty CLAIMABLE list gets a different text than an empty
                    // catalogue.
                    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(16.dp), CardCream, Color(0xFF26372F)) {
                        Text(
                            emptyMessage(AchievementFilter.entries[selectedFilter.intValue]),
                            modifier = Modifier.padding(18.dp),
                        )
                    }
                } else {
                    // remember keeps one lambda instance across recompositions. The lambda writes
                    // the shared selectedAchievement state, and AchievementsScreen opens the
                    // details dialog as soon as that state is non-null.
                    val selectFullAchievement = remember {
                        { view: AchievementView -> selectedAchievement.value = view }
                    }
                    // Ordinary entries go to the grid and special ones to the bordered section
                    // below. Under the SPECIAL filter visibleEntries is empty and the grid draws
                    // nothing; under ORDINARY the special list is empty and its section is
                    // skipped.
                    val visibleEntries = entries.filter { !it.special }
                    AchievementGrid(
                        entries = visibleEntries,
                        snapshot = snapshot,
                        model = model,
                        onDetails = selectFullAchievement,
                    )
                    // takeIf turns an empty list into null, so the bordered Surface is not drawn
                    // at all when there are no special entries.
                    entries.filter { it.special }.takeIf { it.isNotEmpty() }?.let { specialAchievements ->
                        Surface(
                            Modifier.fillMaxWidth(),
                            RoundedCornerShape(22.dp),
                            Color.Transparent,
                            border = BorderStroke(1.dp, Gold),
                        ) {
                            // snapshot is smart-cast to non-null here because the null cases were
                            // handled by the earlier branches, which matches the non-null
                            // parameter of SpecialAchievements.
                            SpecialAchievements(
                                entries = specialAchievements,
                                snapshot = snapshot,
                                model = model,
                                selectedAchievement = selectedAchievement,
                            )
                        }
                    }
                }

                // The error box shows beneath whatever branch ran above. Retry is disabled while a
                // load is running, so repeated taps cannot start a second request.
                model.achievementError?.let { error ->
                    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(14.dp), CardCream, Color(0xFF26372F)) {
                        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(error)
                            Button(
                                onClick = remember(model) { { model.loadAchievements() } },
                                enabled = !model.achievementBusy,
                                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                            ) { Text("Повторить") }
                        }
                    }
                }
                // Shown only while a reload runs over an existing snapshot; the first load shows
                // the spinner instead.
                if (model.achievementBusy && snapshot != null) Text("Обновляем…", color = Cream)
                // A plain refresh calls loadAchievements with no claim and is disabled while busy,
                // like the retry button.
                TextButton(
                    onClick = remember(model) { { model.loadAchievements() } },
                    enabled = !model.achievementBusy,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                ) { Text("Обновить достижения") }
            }
        }
    }

}

/**
 * A null snapshot gives an empty list for every filter; the content's snapshot == null branch then
 * runs before any emptiness check. Example for CLAIMABLE: progress 12 with tiers of target 10
 * (claimed) and 20 is left out, while progress 12 with an unclaimed target-10 tier is kept.
 */
private fun filteredAchievements(snapshot: AchievementSnapshot?, filter: AchievementFilter): List<AchievementView> {
    val entries = snapshot?.entries ?: emptyList()
    return when (filter) {
        AchievementFilter.ALL -> entries
        // An achievement is claimable when one of its tiers is reached but not yet claimed.
        AchievementFilter.CLAIMABLE -> entries.filter { view ->
            view.tiers.any { view.progress >= it.target && !it.claimed }
        }
        AchievementFilter.ORDINARY -> entries.filter { !it.special }
        AchievementFilter.SPECIAL -> entries.filter { it.special }
    }
}

/**
 * True when some tier's target is reached and that tier is unclaimed. The test reads only the
 * view's own tiers and progress, the same test the CLAIMABLE filter uses, so a tile shows its chip
 * exactly when it would pass that filter.
 */
private fun AchievementView.claimable(snapshot: AchievementSnapshot?): Boolean {
    return tiers.any { progress >= it.target && !it.claimed }
}

/**
 * This when is used as an expression over the filter enum, so it must list every filter, and a new
 * filter cannot compile without its own message.
 */
private fun emptyMessage(filter: AchievementFilter): String = when (filter) {
    AchievementFilter.ALL -> "Достижения появятся после загрузки каталога."
    AchievementFilter.CLAIMABLE -> "Пока нет наград, которые можно получить."
    AchievementFilter.ORDINARY -> "Обычных достижений пока нет."
    AchievementFilter.SPECIAL -> "Особых достижений пока нет."
}

/**
 * Ordinary achievements as a two- or three-column grid; tapping a tile passes its view to
 * onDetails.
 */
@Composable
private fun AchievementGrid(
    entries: List<AchievementView>,
    snapshot: AchievementSnapshot?,
    model: OnlineLobbyModel,
    onDetails: (AchievementView) -> Unit,
) {
    if (entries.isEmpty()) return
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Three columns only when the available width exceeds 600dp, otherwise two.
        val columns = if (maxWidth > 600.dp) 3 else 2
        // The grid sits inside a vertical scroll, so it gets an explicit height and scrolling is
        // turned off; a vertically scrolling lazy grid would otherwise be measured with unbounded
        // height. Rows are rounded up: 5 entries in 2 columns give (5 + 1) / 2 = 3 rows, so 3 ×
        // 136 = 408dp.
        LazyVerticalGrid(
            columns = GridCells.Fixed(columns),
            modifier = Modifier
                .fillMaxWidth()
                .height((((entries.size + columns - 1) / columns) * 136).dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            userScrollEnabled = false,
        ) {
            // Items are keyed by id so each tile keeps its state when the list changes; lazy
            // layouts require these keys to be unique within the list.
            items(entries, key = { it.id }) { achievement ->
                AchievementListItem(
                    achievement = achievement,
                    snapshot = snapshot,
                    model = model,
                    onDetails = onDetails,
                )
            }
        }
    }
}

/**
 * One ordinary achievement as a clickable card with title, optional chip, description, progress,
 * reward line and, when allowed, a claim button.
 */
@Composable
private fun AchievementListItem(
    achievement: AchievementView,
    snapshot: AchievementSnapshot?,
    model: OnlineLobbyModel,
    onDetails: (AchievementView) -> Unit,
) {
    // The whole card opens the details dialog through onDetails.
    Card(
        onClick = { onDetails(achievement) },
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = Panel),
        border = BorderStroke(1.dp, Line),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    text = achievement.title,
                    color = Teal,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                // The chip shows the 1-based number of the first reached, unclaimed tier. Example:
                // tiers of target 10 (claimed), 20 and 30 with progress 25 give "T2".
                if (achievement.claimable(snapshot)) {
                    StateChip(achievement.currentTier(snapshot)?.let { "T$it" } ?: "✓")
                }
            }
            // Without a description the text falls back to a label naming the achievement's kind,
            // special or ordinary.
            Text(
                text = achievement.description ?: if (achievement.special) "Особое достижение" else "Обычное достижение",
                color = Muted,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            // See currentProgressText: progress is shown against the tier being worked on and
            // capped at its target.
            Text(
                text = achievement.currentProgressText(snapshot),
                color = Ink,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The bar fills towards the next tier's target, turns Teal when a reward can be
            // claimed and stays Gold otherwise.
            LinearProgressIndicator(
                progress = { achievement.progressFraction(snapshot) },
                modifier = Modifier.fillMaxWidth(),
                color = Teal.takeIf { achievement.claimable(snapshot) } ?: Gold,
            )
            // rewardTotal adds up the rewards of all unclaimed tiers and gives null when that sum
            // is zero, which selects the no-reward text.
            Text(
                text = achievement.rewardTotal(snapshot)?.let { "+$it ✨" } ?: "Без награды",
                color = Muted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The button appears only when claimableTarget finds a reached, unclaimed tier and the
            // snapshot allows claims. The value passed into AchievementClaim is that tier's
            // target, for example 20.
            achievement.claimableTarget(snapshot)?.let { tier ->
                MenuButton(
                    text = "Получить Т$tier",
                    onClick = { model.loadAchievements(AchievementClaim(achievement.id, tier)) },
                    primary = true,
                    modifier = Modifier.align(CenterHorizontally),
                )
            }
        }
    }
}


/**
 * Lays out the special cards as rows of equal-width tiles. It extends BoxWithConstraintsScope to
 * read maxWidth, so it can be called only inside BoxWithConstraints, as SpecialAchievements does.
 */
@Composable
private fun BoxWithConstraintsScope.AchievementGridContent(
    entries: List<AchievementView>,
    snapshot: AchievementSnapshot,
    model: OnlineLobbyModel,
    onDetails: (AchievementView) -> Unit,
) {
    // As many 144dp tiles with 8dp gaps as fit the width, kept between 1 and 6.
    val columns = (((maxWidth + 8.dp) / 144.dp).toInt()).coerceIn(1, 6)
    // Example: maxWidth 320dp gives (328 / 144) = 2 columns and tiles of (320 − 8) / 2 = 156dp; at
    // 1000dp, 1008 / 144 = 7 is held to 6, giving (1000 − 40) / 6 = 160dp tiles.
    val tileWidth = (maxWidth - (8.dp * (columns - 1))) / columns
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // chunked leaves a shorter last row when the count doesn't divide evenly; its tiles keep
        // the same width and line up from the start edge.
        entries.chunked(columns).forEach { rowEntries ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                rowEntries.forEach { entry ->
                    AchievementCard(
                        entry = entry,
                        snapshot = snapshot,
                        model = model,
                        modifier = Modifier.width(tileWidth),
                        onDetails = { onDetails(entry) },
                    )
                }
            }
        }
    }
}

/**
 * Wraps the card content in a flat, borderless Surface with the cream background; the caller sets
 * the width through modifier.
 */
@Composable
private fun AchievementCard(
    entry: AchievementView,
    snapshot: AchievementSnapshot,
    model: OnlineLobbyModel,
    modifier: Modifier,
    onDetails: () -> Unit,
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        color = CardCream,
        contentColor = Color(0xFF26372F),
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = null,
    ) {
        AchievementCardContent(
            entry = entry,
            onDetails = onDetails,
            snapshot = snapshot,
            model = model,
        )
    }
}

@Composable
private fun AchievementProgress(entry: AchievementView) {
    // Show progress towards the first unclaimed tier, or the last tier once all are claimed
    val tier = entry.tiers.firstOrNull { !it.claimed } ?: entry.tiers.lastOrNull()
    // An achievement with no tiers falls back to a target of 1, so the label and bar still have a
    // denominator.
    val target = tier?.target ?: 1
    // Progress is capped at the target so the label never reads past it. Example: progress 25
    // against target 20 shows "20 / 20" with a full bar.
    val value = entry.progress.coerceAtMost(target.toLong())
    Box(
        modifier = Modifier.fillMaxWidth().height(24.dp).clip(RoundedCornerShape(12.dp)).background(Color(0xFFDED7C8)),
        contentAlignment = Alignment.Center,
    ) {
        // The gold fill's width is value / target of the track; text is centered over both boxes.
        Box(Modifier.align(Alignment.CenterStart).fillMaxWidth(value.toFloat() / target.toFloat()).height(24.dp).background(Gold))
        Text("$value / $target", color = Color(0xFF26372F), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * Claim button for the first unclaimed tier only; once that is claimed and the snapshot reloads,
 * the next unclaimed tier takes its place, even when a later target is already reached.
 */
@Composable
private fun AchievementReward(entry: AchievementView, canClaim: Boolean, onClaim: (Int) -> Unit) {
    val tier = entry.tiers.firstOrNull { !it.claimed }
    // ready needs the tier's target to be met; the button is enabled only when the caller also
    // allows claims.
    val ready = tier != null && entry.progress >= tier.target
    // onClaim receives the tier's target, not its position. With no unclaimed tier left (or no
    // tiers at all) the button reads "Получено" and stays disabled, because ready is false.
    Button(
        onClick = { if (tier != null) onClaim(tier.target) },
        enabled = ready && canClaim,
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).semantics {
            // The spoken description differs for a ready reward, a pending one and a finished
            // achievement, so screen readers hear the state that the label and icon show.
            contentDescription = tier?.let { "${if (ready) "Забрать" else "Награда"} ${it.reward} бубышек" } ?: "Награды получены"
        },
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Gold,
            contentColor = Color(0xFF26372F),
            disabledContainerColor = Color(0xFFDED7C8),
            disabledContentColor = Color(0xFF596052),
        ),
        contentPadding = PaddingValues(horizontal = 4.dp),
    ) {
        if (tier == null) {
            Text("Получено", style = MaterialTheme.typography.labelLarge)
        } else {
            Text(
                text = if (ready) "Забрать ${tier.reward}" else tier.reward.toString(),
                style = MaterialTheme.typography.labelLarge,
            )
            BeanIcon(Modifier.padding(start = 4.dp).size(18.dp))
        }
    }
}

@Composable
private fun AchievementArtwork(cardIds: List<String>, compact: Boolean = false) {
    // Resolves card ids against HatoDeck once per distinct id list; ids with no matching card are
    // dropped by mapNotNull.
    val cards = remember(cardIds) {
        val byId = HatoDeck.cards.associateBy { it.id }
        cardIds.mapNotNull(byId::get)
    }
    // Nothing is drawn when no id resolves, so callers can pass an empty or unknown list.
    if (cards.isEmpty()) return

    BoxWithConstraints(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        val gap = 2.dp
        // Width is shared out evenly after the 2dp gaps, then capped at 30dp (compact) or 42dp.
        // Example: 3 cards in 140dp give (140 − 4) / 3 ≈ 45dp, capped to 42dp or 30dp.
        val cardWidth =
            ((maxWidth - gap * (cards.size - 1)) / cards.size)
                .coerceAtMost(if (compact) 30.dp else 42.dp)

        Row(
            horizontalArrangement = Arrangement.spacedBy(gap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            cards.forEach { spec ->
                HatoCardFace(spec, Modifier.width(cardWidth))
            }
        }
    }
}

/**
 * Детали ачивки: иллюстрация, описание и выдача награды.
 */
@Composable
private fun AchievementDetailsDialog(
    entry: AchievementView,
    snapshot: AchievementSnapshot?,
    activeGame: Boolean,
    model: OnlineLobbyModel,
    onDismiss: () -> Unit,
    onClaim: (Int) -> Unit,
) {
    val configuration = LocalConfiguration.current
    // Screens under 360dp tall get tighter padding and spacing and a description cut to three
    // lines.
    val shortScreen = configuration.screenHeightDp < 360
    // Turning off the platform default width lets the Surface below set its own size: at most
    // 480dp wide or 86% of the screen width, and at most 86% of the screen height. Example: a
    // 400dp-wide screen gives a 344dp dialog.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier =
                Modifier
                    .width(minOf(480.dp, (configuration.screenWidthDp * 0.86f).dp))
                    .heightIn(max = (configuration.screenHeightDp * 0.86f).dp),
            shape = RoundedCornerShape(20.dp),
            color = CardCream,
            contentColor = Color(0xFF26372F),
        ) {
            Column(
                Modifier.padding(if (shortScreen) 12.dp else 16.dp),
                verticalArrangement = Arrangement.spacedBy(if (shortScreen) 8.dp else 12.dp),
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(entry.title, fontWeight = FontWeight.Black, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Chip precedence: fully claimed first, then claimable, otherwise in
                        // progress; the detail text is the same progress line as on list items.
                        StatusPill(
                            chip = if (entry.earned()) "Получено" else if (entry.claimable(snapshot)) "Можно получить" else "В процессе",
                            detail = entry.currentProgressText(snapshot),
                        )
                    }
                    TextButton(onClick = onDismiss) { Text("Закрыть") }
                }

                AchievementArtwork(entry.artCardIds)

                Text(
                    entry.description,
                    maxLines = if (shortScreen) 3 else Int.MAX_VALUE,
                    overflow = TextOverflow.Ellipsis,
                )
                AchievementProgress(entry)
                if (activeGame) {
                    Text("Во время партии доступно безопасное превью без авторезолва.")
                }

                // The claim button stays until every tier is claimed; then the reward is in the
                // wallet already.
                if (!entry.earned()) {
                    // Claims need a snapshot that allows them and no load in progress. An entry
                    // with no tiers is not earned, so it reaches this branch and shows the
                    // disabled "Получено" button.
                    AchievementReward(entry, canClaim = snapshot?.canClaim == true && !model.achievementBusy, onClaim = onClaim)
                } else {
                    Text(OnlineCopy.CLAIMED_AUTOMATICALLY)
                }
            }
        }
    }
}

/**
 * Module-visible text color for headings and labels drawn on the dark screen background.
 */
internal val Cream = Color(0xFFFFF1D4)

/**
 * Entry point of the achievements screen; it holds the shared filter and selection state and shows
 * the details dialog over the list.
 */
@Composable
fun AchievementsScreen(
    padding: PaddingValues,
    model: OnlineLobbyModel,
    onOnline: () -> Unit,
    activeGame: Boolean,
    onBack: () -> Unit,
) {
    // The filter index uses rememberSaveable, so it survives recreation; the selected entry uses
    // plain remember, so an open dialog is closed after recreation.
    val selectedFilter = rememberSaveable { mutableIntStateOf(0) }
    val selectedAchievement = remember { mutableStateOf<AchievementView?>(null) }
    // The system back action leaves the screen. While the dialog is open, back presses reach the
    // dialog window and dismiss it through onDismissRequest.
    BackHandler(onBack = onBack)
    val achievements = model.achievements
    // The saved index is read straight from the enum entries, so it must stay within the number of
    // filters.
    val filter = AchievementFilter.entries[selectedFilter.intValue]
    val filteredEntries = filteredAchievements(achievements, filter)
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(10.dp),
        shape = MaterialTheme.shapes.extraLarge,
        color = Color(0xE6142922),
        contentColor = Cream,
    ) {
        AchievementsScreenContent(
            onBack = onBack,
            model = model,
            snapshot = achievements,
            entries = filteredEntries,
            onOnline = onOnline,
            selectedFilter = selectedFilter,
            selectedAchievement = selectedAchievement,
        )
    }

    // The dialog exists only while an entry is selected; dismissing clears the selection, which
    // removes it.
    selectedAchievement.value?.let { entry ->
        // Prefer the current copy of the selected entry from the latest snapshot.
        val details = achievements?.entries?.find { it.id == entry.id } ?: entry
        // After a claim triggers a reload, the lookup by id above picks up the entry's new tiers,
        // so the open dialog shows the updated state.
        AchievementDetailsDialog(
            entry = details,
            snapshot = achievements,
            activeGame = activeGame,
            model = model,
            onDismiss = { selectedAchievement.value = null },
            onClaim = { target ->
                model.loadAchievements(AchievementClaim(details.id, target))
            },
        )
    }
}

/** Содержимое карточки ачивы: иконка → название → уровни прогресса → награда. */
@Composable internal fun AchievementCardContent(
    entry: AchievementView,
    snapshot: AchievementSnapshot,
    model: OnlineLobbyModel,
    onDetails: () -> Unit,
) {
    // Tiles in a row share one layout: a tappable art-and-title area, then the progress bar and
    // the reward button.
    Column(
        modifier = Modifier.padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Арт + название — единая кликабельная область, открывающая описание.
        // Прогресс — отдельной строкой.
        Surface(
            onClick = onDetails,
            modifier = Modifier.fillMaxWidth().semantics {
                // Gives the tappable area a spoken label built from the achievement's title.
                contentDescription = "Описание: ${entry.title}"
            },
            color = Color.Transparent,
            contentColor = Color(0xFF26372F),
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Fixed 60dp art height and a 40dp minimum title height keep tiles in one row
                // aligned, even when some have no artwork or shorter titles.
                Box(
                    modifier = Modifier.fillMaxWidth().height(60.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    AchievementArtwork(entry.artCardIds, compact = true)
                }
                Box(
                    modifier = Modifier.fillMaxWidth().heightIn(min = 40.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        entry.title,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
        // Progress and reward sit outside the clickable Surface, so pressing the reward button
        // does not open the dialog.
        AchievementProgress(entry)
        // snapshot is non-null here, so claims depend only on its canClaim flag and the busy
        // state. The claim lambda is remembered per model and entry and sends the tier target
        // passed in by AchievementReward.
        AchievementReward(
            entry = entry,
            canClaim = snapshot.canClaim && !model.achievementBusy,
            onClaim = remember(model, entry) {
                { tier -> model.loadAchievements(AchievementClaim(entry.id, tier)) }
            },
        )
    }
}

/**
 * Dialog body with the title on top, a scrolling middle, and a button row that stays outside the
 * scroll.
 */
@Composable
private fun AchievementDetailsDialogContent(
    short: Boolean,
    entry: AchievementView,
    activeGame: Boolean,
    model: OnlineLobbyModel,
    onDismiss: () -> Unit,
    snapshot: AchievementSnapshot?,
    onClaim: (Int) -> Unit,
) {
    Column(
        modifier = Modifier.padding(if (short) 12.dp else 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        androidx.compose.material3.Text(entry.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        // Длинный текст прокручивается внутри этой колонки.
        Column(
            Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (short) {
                // On short screens the artwork sits in a 90dp column beside the text instead of
                // above it, saving height.
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.width(90.dp), contentAlignment = Alignment.TopStart) {
                        AchievementArtwork(entry.artCardIds, compact = false)
                    }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        androidx.compose.material3.Text(entry.description)
                        AchievementProgress(entry)
                    }
                }
            } else {
                AchievementArtwork(entry.artCardIds, compact = false)
                androidx.compose.material3.Text(entry.description)
                AchievementProgress(entry)
            }
            if (activeGame) {
                androidx.compose.material3.Text(
                    "Награда пойдёт в запас. Баланс за столом не изменится.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Load or claim errors from the model show inside the scrolling part, in the theme's
            // error color.
            model.achievementError?.let {
                androidx.compose.material3.Text(it, color = MaterialTheme.colorScheme.error)
            }
        }
        // Кнопки лежат вне прокручиваемой части.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // Claiming needs a snapshot whose canClaim is true and no load in progress; a null
                // snapshot keeps the button disabled.
                val canClaim = snapshot?.canClaim == true
                AchievementReward(entry, canClaim = canClaim && !model.achievementBusy, onClaim = onClaim)
            }
            TextButton(onClick = onDismiss, modifier = Modifier.heightIn(min = 48.dp)) {
                androidx.compose.material3.Text(stringResource(R.string.action_close))
            }
        }
    }
}

@Composable
private fun AchievementDialogSticker() {
    // Draws a five-pointed star on a 22dp canvas with a fill and an outline.
    Canvas(Modifier.size(22.dp)) {
        val star = Path().apply {
            val c = size.width / 2f
            // Ten points alternate between the outer radius (half the width) and 0.42 of it,
            // stepping π/5 (36°) from −π/2, so point 0 lands at the top center (c, 0).
            repeat(10) { i ->
                val angle = -PI / 2 + i * PI / 5
                val radius = if (i % 2 == 0) c else c * .42f
                val x = c + radius * cos(angle).toFloat()
                val y = c + radius * sin(angle).toFloat()
                if (i == 0) moveTo(x, y) else lineTo(x, y)
            }
            close()
        }
        drawPath(star, Color(0xFFFFC400))
        // The outline is stroked after the fill so it stays on top; its width is 1.6 pixels, not
        // dp.
        drawPath(star, Color.Black, style = Stroke(1.6f))
    }
}

/**
 * Palette for the list-item cards: panel background, border line, teal accent for titles, chips
 * and claimable bars, muted secondary text and ink for progress text.
 */
private val Panel = Color(0xFFFFF9EC)
private val Line = Color(0xFFD0C6AF)
private val Teal = Color(0xFF1E6F64)
private val Muted = Color(0xFF5B6357)
private val Ink = Color(0xFF26372F)

/**
 * Shared text shown in the details dialog once every tier has been claimed.
 */
internal object OnlineCopy {
    const val CLAIMED_AUTOMATICALLY = "Все награды получены и лежат в запасе."
}

/** Every tier of the achievement is claimed. */
private fun AchievementView.earned() = tiers.isNotEmpty() && tiers.all { it.claimed }

/** The tier the player works towards: the first unclaimed one, else the last. */
private fun AchievementView.nextTier() = tiers.firstOrNull { !it.claimed } ?: tiers.lastOrNull()

/** The number, from 1, of the first tier that is reached and unclaimed. */
private fun AchievementView.currentTier(snapshot: AchievementSnapshot?): Int? =
    tiers.indexOfFirst { progress >= it.target && !it.claimed }.takeIf { it >= 0 }?.plus(1)

/**
 * Shows progress against the next tier's target, capped at it, or the raw count when there are no
 * tiers. Example: progress 25 with tiers 10 (claimed), 20 and 30 reads "Прогресс: 20 / 20".
 */
private fun AchievementView.currentProgressText(snapshot: AchievementSnapshot?): String =
    nextTier()?.let { "Прогресс: ${progress.coerceAtMost(it.target.toLong())} / ${it.target}" } ?: "Прогресс: $progress"

/**
 * Fraction towards the next tier, held within 0 to 1, and 0 when there are no tiers. Example:
 * progress 15 against target 20 gives 0.75.
 */
private fun AchievementView.progressFraction(snapshot: AchievementSnapshot?): Float =
    nextTier()?.let { (progress.toFloat() / it.target).coerceIn(0f, 1f) } ?: 0f

/** The rewards still to come, or null when all are claimed. */
private fun AchievementView.rewardTotal(snapshot: AchievementSnapshot?): Int? =
    tiers.filter { !it.claimed }.sumOf { it.reward }.takeIf { it > 0 }

/** The target of the tier that can be claimed now, when the snapshot allows claims. */
private fun AchievementView.claimableTarget(snapshot: AchievementSnapshot?): Int? =
    tiers.firstOrNull { progress >= it.target && !it.claimed }?.target?.takeIf { snapshot?.canClaim == true }

/**
 * RoundedCornerShape(50) rounds corners by 50 percent, giving a pill-shaped chip.
 */
@Composable
private fun StateChip(text: String) {
    Surface(shape = RoundedCornerShape(50), color = Teal, contentColor = Color.White) {
        Text(text, modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp), style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * A chip followed by muted detail text on one line, used in the dialog header.
 */
@Composable
private fun StatusPill(chip: String, detail: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        StateChip(chip)
        Text(detail, color = Muted, style = MaterialTheme.typography.labelMedium)
    }
}

/** The special achievements, drawn as cards with their artwork. */
@Composable
private fun SpecialAchievements(
    entries: List<AchievementView>,
    snapshot: AchievementSnapshot,
    model: OnlineLobbyModel,
    selectedAchievement: MutableState<AchievementView?>,
) {
    // Special achievements under their own heading, tiled with artwork cards.
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Особые", color = Gold, fontWeight = FontWeight.Bold)
        // BoxWithConstraints supplies the scope and maxWidth that AchievementGridContent needs;
        // tapping a card stores it in selectedAchievement, which opens the details dialog.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            AchievementGridContent(entries, snapshot, model) { selectedAchievement.value = it }
        }
    }
}
