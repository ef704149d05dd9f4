/*
 * Draws an announcement card for one public notice, showing the announcing player's name, a
 * heading derived from the notice title and, when one can be found, a card chosen to represent the
 * announcement. The player's state is looked up in the snapshot by the notice's player id. The
 * representative card comes either from the player's shown forced card or from
 * YagiAnnouncementPlanner applied to the player's captured cards. BoxWithConstraints supplies the
 * available size, from which text and card heights are scaled. A compact one-row layout is used
 * for three titles, and a centered column layout for everything else.
 */
package ru.nordadex.game.online

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlin.math.min

import ru.nordadex.game.protocol.PlayerSnapshot
import ru.nordadex.game.protocol.PublicNotice
import ru.nordadex.game.protocol.PublicPlayerState
import ru.nordadex.game.rules.CardSpec
import ru.nordadex.game.rules.HatoDeck
import ru.nordadex.game.rules.Yagi
import ru.nordadex.game.rules.YagiAnnouncementPlanner
import ru.nordadex.game.rules.YagiNames
import ru.nordadex.game.ui.HatoCardFace
import ru.nordadex.game.ui.WealthMascot

// Rotates the player list so that the starting player comes first.
fun PlayerSnapshot.playersFromStarting(): List<PublicPlayerState> {
    // For example, with players [A, B, C, D] and C starting, startIndex is 2, so drop gives [C, D]
    // and take gives [A, B], producing [C, D, A, B]. startingPlayerId must match a player, because
    // indexOfFirst yields -1 otherwise and drop and take reject a negative count.
    val startIndex = players.indexOfFirst { it.player.playerId == startingPlayerId }
    return players.drop(startIndex) + players.take(startIndex)
}

@Composable
fun OnlinePanelAnnouncement(
    notice: PublicNotice,
    view: PlayerSnapshot,
    modifier: Modifier,
    compact: Boolean = false,
) {
    // If the notice names a player absent from the snapshot, nothing is drawn.
    val player = view.players.firstOrNull { it.player.playerId == notice.playerId } ?: return
    // For these two titles the card is looked up by the player's shownForcedCardId, and stays null
    // if no deck card has that id.
    val representative = if (notice.title in setOf("Ухожу", "Двадцатка")) {
        HatoDeck.cards.firstOrNull { it.id == player.shownForcedCardId }
    } else YagiAnnouncementPlanner.representativeCard(
        notice.title,
        notice.subtitle,
        HatoDeck.cards.filter { it.id in player.capturedCardIds },
    )
    BoxWithConstraints(
        modifier
            .semantics { contentDescription = "Оповещение: ${player.player.name} · ${YagiNames.display(notice.title)}" }
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFFF6C453)),
    ) {
        // A ЯГИ whose subtitle is the FAMILY_12 display name gets its own heading; every other
        // title goes through YagiNames.display.
        val heading = when {
            notice.title == "Ухожу" -> "Пропускаю кон"
            notice.title == "ЯГИ" && notice.subtitle == Yagi.FAMILY_12.displayName -> "ПИ-ЯГИ"
            else -> YagiNames.display(notice.title)
        }
        // Only these titles use the compact row, so other titles still get the full column when
        // compact is true.
        if (compact && notice.title in setOf("Играю", "Ухожу", "Двадцатка")) {
            // A 30dp box gives a 28dp card, while a 50dp box gives 48dp, which is capped to 36dp.
            val compactCardHeight = (maxHeight - 2.dp).coerceAtMost(36.dp)
            Row(
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = 6.dp, vertical = 1.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The weight lets the two text lines take the width the card leaves, so long names
                // end in an ellipsis and do not push the card out.
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        player.player.name,
                        color = Color(0xFF7A2525),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 18.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    Text(
                        heading,
                        color = Color(0xFF7A2525),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 14.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                representative?.let {
                    HatoCardFace(
                        it,
                        Modifier.height(compactCardHeight),
                    )
                }
            }
        } else {
            // The size is limited by width per character, by a quarter of the height, by 22 and by
            // a floor of 7. For example, with a 200dp width, a 10-character heading and an 80dp
            // height, the limits are 25 and 20, giving 20sp. The coercion to at least 1 avoids
            // dividing by zero on an empty heading.
            val titleSize = min(22f, min(maxWidth.value / (heading.length.coerceAtLeast(1) * 0.8f), maxHeight.value * 0.25f)).coerceAtLeast(7f).sp
            // A 100dp box gives 35dp, while a 200dp box gives 70dp, which is capped to 65dp.
            val cardHeight = (maxHeight * 0.35f).coerceAtMost(65.dp)
            Column(Modifier.fillMaxSize().padding(4.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                Text(player.player.name, color = Color(0xFF7A2525), fontSize = 16.sp, fontWeight = FontWeight.Bold, lineHeight = 18.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    if (notice.wealth) WealthMascot(Modifier.size(18.dp))
                    Text(heading, color = Color(0xFF7A2525), fontSize = titleSize, fontWeight = FontWeight.Black, lineHeight = titleSize * 1.1f, maxLines = 1)
                }
                representative?.let {
                    HatoCardFace(
                        it,
                        Modifier.height(cardHeight),
                    )
                }
                // The subtitle line appears only when the subtitle is non-blank; a forced-card
                // Ухожу replaces its text with a fixed label.
                if (notice.subtitle.isNotBlank()) Text(
                    if (notice.title == "Ухожу" && representative != null) "Вынужденный пропуск · двадцатка" else YagiNames.display(notice.subtitle),
                    color = Color(0xFF7A2525),
                    fontSize = 10.sp,
                    lineHeight = 12.sp,
                    maxLines = 2,
                )
            }
        }
    }
}
