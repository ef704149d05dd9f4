package ru.nordadex.game.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import ru.nordadex.game.online.OnlineLobbyModel
import ru.nordadex.game.protocol.AchievementSnapshot
import ru.nordadex.game.protocol.AchievementView
import ru.nordadex.game.rules.HatoDeck

private val CardCream = Color(0xFFFFF9EC)

@Composable
private fun AchievementArtwork(cardIds: List<String>, compact: Boolean = false) {
    // Rebuilt only when cardIds changes. Ids missing from HatoDeck are dropped silently, and the
    // given order is kept.
    val cards = remember(cardIds) {
        val byId = HatoDeck.cards.associateBy { it.id }
        cardIds.mapNotNull(byId::get)
    }
    // If no id resolves, nothing is drawn, not even an empty box.
    if (cards.isEmpty()) return

    BoxWithConstraints(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        val gap = 2.dp
        // Splits the available width evenly after the 2dp gaps, then caps it. For example, 100dp
        // across 3 cards gives (100 − 4) / 3 = 32dp, which compact mode caps to 30dp.
        val cardWidth =
            ((maxWidth - gap * (cards.size - 1)) / cards.size)
                .coerceAtMost(if (compact) 30.dp else 42.dp)

        Row(
            horizontalArrangement = Arrangement.spacedBy(gap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            cards.forEach { spec ->
                HatoCardFace(spec, Modifier.width(cardWidth), interactive = false)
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
    snapshot: AchievementSnapshot,
    activeGame: Boolean,
    model: OnlineLobbyModel,
    onDismiss: () -> Unit,
    onClaim: (Int) -> Unit,
) {
    val configuration = LocalConfiguration.current
    // Screens under 360dp tall get tighter padding and spacing, and the description is limited to
    // three lines.
    val shortScreen = configuration.screenHeightDp < 360
    // The platform default width is turned off, so the Surface below sets its own size.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Width is 86% of the screen, capped at 480dp; a 400dp-wide screen gives 344dp. Height is
        // capped at 86% of the screen.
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
                        StatusPill(
                            chip = entry.accountStatus.chip(),
                            detail = entry.accountStatus.detail(),
                        )
                    }
                    TextButton(onClick = onDismiss) { Text("Закрыть") }
                }

                RemoteImage(
                    assetName = entry.artworkAsset,
                    remoteUrl = achievementArtworkUrl(model.baseUrl, entry.id),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .aspectRatio(16f / 9f)
                            .clip(RoundedCornerShape(12.dp)),
                )

                Text(
                    entry.description,
                    maxLines = if (shortScreen) 3 else Int.MAX_VALUE,
                    overflow = TextOverflow.Ellipsis,
                )
                // The hint box appears only for earned entries with a non-blank source hint.
                if (entry.accountStatus.earned () && entry.sourceHint.isNotBlank()) {
                    Surface(
                        shape = RoundedCornerShape(10.dp),
                        color = Color(0xFFFDF6E3),
                        contentColor = Color(0xFF756000),
                        border = BorderStroke(1.dp, Color(0xFFF5E6B8))
                    ) {
                        Row(
                            Modifier.padding(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            Text("💡")
                            Text(entry.sourceHint, Modifier.weight(1f))
                        }
                    }
                }

                // Text and bar are independent: either may be absent, and the bar is drawn only
                // when ratio() is non-null.
                entry.progress?.let { progress ->
                    progress.text?.let { Text(it, fontWeight = FontWeight.SemiBold) }
                    progress.ratio()?.let { LinearProgressIndicator(progress = { it }, Modifier.fillMaxWidth()) }
                }
                // The entry can be shown as earned without a ready account; this tells the user to
                // sign in.
                if (!model.accountReady && entry.accountStatus.earned()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("🔒")
                        Text("Войдите в аккаунт, чтобы зафиксировать получение")
                    }
                }

                if (activeGame) {
                    Text("Во время партии доступно безопасное превью без авторезолва.")
                }

                // The claim button appears only for entries that are not yet earned. Tapping it
                // does nothing while claimGeneration is null. It is disabled while the model is
                // busy or the account is not ready.
                if (entry.claimAvailable && !entry.accountStatus.earned()) {
                    OutlinedButton(
                        onClick = { snapshot.claimGeneration?.let(onClaim) },
                        enabled = !model.busy && model.accountReady,
                    ) { Text("Получить новую версию награды") }
                } else if (entry.accountStatus.earned()) {
                    Text(OnlineCopy.CLAIMED_AUTOMATICALLY)
                }

                if (entry.rewardConfigError) {
                    Text("Награда недоступна для этой версии конфигурации.")
                }
            }
        }
    }
}
