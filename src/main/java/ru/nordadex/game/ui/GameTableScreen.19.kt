package ru.nordadex.game.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.nordadex.game.rules.CardSpec

@Composable
fun BeanIcon(modifier: Modifier) {
    Canvas(modifier) {
        // Shrinking the bean leaves margin for that bulge and for the stroke. For example, a
        // 100×100 canvas gets a 70×95 bean.
        val w = size.width * 0.7f
        val h = size.height * 0.95f
        drawBean(center, Size(w, h))
    }
}

// Draws a bean shape centred on [center], filled, outlined and with a short diagonal groove.
private fun DrawScope.drawBean(center: Offset, beanSize: Size) {
    val x = center.x - beanSize.width / 2f
    val y = center.y - beanSize.height / 2f
    val w = beanSize.width
    val h = beanSize.height
    val bean = Path().apply {
        moveTo(x + w * 0.65f, y)
        // Some control points lie outside the beanSize box (down to x - 0.25w, up to x + 1.22w and
        // y + 1.12h), so the outline may bulge slightly past it.
        cubicTo(x - w * 0.25f, y - h * 0.05f, x - w * 0.12f, y + h * 1.12f, x + w * 0.63f, y + h)
        cubicTo(x + w * 1.15f, y + h * 0.94f, x + w * 1.08f, y + h * 0.66f, x + w * 0.77f, y + h * 0.58f)
        cubicTo(x + w * 0.45f, y + h * 0.50f, x + w * 1.22f, y + h * 0.12f, x + w * 0.65f, y)
        close()
    }
    drawPath(bean, Color(0xFFF7D7A0))
    // The outline is 10% of the width, but never thinner than 1 px. A 20 px bean gets a 2 px
    // stroke, while a 5 px bean gets 1 px instead of 0.5 px.
    drawPath(bean, Color(0xFF89603B), style = Stroke(width = (w * 0.10f).coerceAtLeast(1f)))
    drawLine(
        color = Color(0xFFA57140),
        start = Offset(x + w * 0.58f, y + h * 0.37f),
        end = Offset(x + w * 0.48f, y + h * 0.62f),
        strokeWidth = w * 0.12f
    )
}

@Composable
private fun AnnouncementOverlay(announcement: TableAnnouncement, modifier: Modifier = Modifier, onDismiss: () -> Unit) {
    // The whole card is the dismiss target, so a tap anywhere on it calls onDismiss.
    Card(
        modifier = modifier.clickable(onClick = onDismiss),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFF6C453))
    ) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 7.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                if (announcement.wealth) {
                    WealthMascot(Modifier.size(30.dp))
                }
                Text(
                    announcement.title,
                    color = Color(0xFF8F1D1D),
                    fontSize = if (announcement.title == "ДВАЖДЫ") 34.sp else 22.sp,
                    fontWeight = FontWeight.Black
                )
            }
            // The subtitle is capped at two lines to keep the overlay's height bounded.
            Text(announcement.subtitle, fontSize = 12.sp, textAlign = TextAlign.Center, maxLines = 2)
            announcement.card?.let { HatoCardFace(it, Modifier.height(64.dp)) }
        }
    }
}
