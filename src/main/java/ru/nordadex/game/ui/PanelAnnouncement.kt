/*
 * Renders a notice as a rounded gold panel with a one-line title, an optional wealth mascot and an
 * optional card face. The notice title decides the card: some titles show the player's forced
 * reveal from the game, and the rest ask YagiAnnouncementPlanner for a card from the player's
 * captured cards. The font size is worked out from the panel's constraints so the title fits on
 * one line. Decision notices ignore taps, and any other notice calls onDismiss when clicked.
 */
package ru.nordadex.game.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlin.math.min

import ru.nordadex.game.rules.CardSpec
import ru.nordadex.game.rules.GameNotice
import ru.nordadex.game.rules.LocalGame
import ru.nordadex.game.rules.Yagi
import ru.nordadex.game.rules.YagiAnnouncementPlanner
import ru.nordadex.game.rules.YagiNames

/**
 * Titles that this panel can display, including the decision and reveal titles handled below.
 */
val panelNoticeTitles = setOf(
    "Играю", "Ухожу", "Двадцатка", "ПОПОЛНЕНИЕ +20", "ДВАЖДЫ", "ТРИЖДЫ",
    "ЯГИ", "ПИ-ЯГИ", "ТОНТОЙ-ЯГИ",
)

@Composable
fun PanelAnnouncement(
    notice: GameNotice,
    game: LocalGame,
    modifier: Modifier,
    onDismiss: () -> Unit,
) {
    // Decision notices get no click handler, so tapping the panel cannot dismiss them.
    val decision = notice.title == "Играю" || notice.title == "Ухожу"
    // A null card here means the panel shows only the title row.
    val reveal: CardSpec? = if (notice.title in setOf("Ухожу", "Двадцатка")) {
        game.forcedReveals?.get(notice.player)
    } else {
        YagiAnnouncementPlanner.representativeCard(
            notice.title,
            notice.subtitle,
            game.captured[notice.player],
        )
    }
    BoxWithConstraints(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFFF6C453))
            .then(if (decision) Modifier else Modifier.clickable(onClick = onDismiss)),
    ) {
        val density = LocalDensity.current
        // A yagi whose subtitle is the FAMILY_12 display name gets its own heading, and other
        // titles go through YagiNames.display.
        val title = if (notice.title == "ЯГИ" && notice.subtitle == Yagi.FAMILY_12.displayName) {
            "ПИ-ЯГИ"
        } else YagiNames.display(notice.title)
        // Font size fits the title into the available width (minus the mascot) and a quarter of the height.
        val wealthInset = if (notice.wealth) 21f else 0f
        // 8 is the 4dp column padding on both sides, and the floor of 1 keeps the budget positive.
        val textBudget = (maxWidth.value - 8f - wealthInset).coerceAtLeast(1f)
        val widthFit = textBudget / (title.length * 0.8f)
        val heightFit = maxHeight.value * 0.25f
        // For example, at 200 by 100 with no mascot and a three-letter title: 192 / 2.4 = 80 and
        // 100 * 0.25 = 25, giving 25sp at font scale 1. Dividing by fontScale cancels the user's
        // text scaling.
        val fontSize = (min(widthFit, heightFit) / density.fontScale)
            .coerceIn(1f, 34f)
            .sp
        val cardHeight = (maxHeight * 0.55f).coerceAtMost(65.dp)
        Column(Modifier.fillMaxSize().padding(4.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
                if (notice.wealth) WealthMascot(Modifier.size(18.dp))
                Text(title, color = Color(0xFF7A2525), fontSize = fontSize, fontWeight = FontWeight.Black, textAlign = TextAlign.Center, lineHeight = fontSize * 1.1f, maxLines = 1)
            }
            reveal?.let { HatoCardFace(it, Modifier.height(cardHeight)) }
        }
    }
}
