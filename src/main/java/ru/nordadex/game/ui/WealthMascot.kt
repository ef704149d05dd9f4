/*
 * Draws an animated mascot figure on a Canvas from ovals, circles, one curved path and two lines.
 * Every position and size is a fraction of the canvas width or height, so the figure scales to
 * whatever size the modifier gives it. One infinite transition drives two looping values, a scale
 * pulse and a rotation, which are applied through graphicsLayer rather than in the drawing. Shapes
 * paint in call order, so each later shape covers earlier ones where they overlap.
 */
package ru.nordadex.game.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import ru.nordadex.game.rules.GameTiming

@Composable
fun WealthMascot(modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition(label = "wealth-mascot")
    // The scale runs 0.96 to 1.06 and back; because the mode is Reverse, one full pulse takes two
    // tweens.
    val scale = transition.animateFloat(
        initialValue = 0.96f,
        targetValue = 1.06f,
        animationSpec = infiniteRepeatable(
            animation = tween(GameTiming.millis(850)),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "mascot-breathe",
    )
    // The tilt is in degrees, from -4 to 4. Its period differs from the scale's (1_150 against 850
    // before GameTiming.millis), so the two motions drift in and out of phase.
    val tilt = transition.animateFloat(
        initialValue = -4f,
        targetValue = 4f,
        animationSpec = infiniteRepeatable(
            animation = tween(GameTiming.millis(1_150)),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "mascot-rock",
    )

    Canvas(
        modifier = modifier
            .semantics { contentDescription = "Талисман богатства — собрана яги" }
            .graphicsLayer {
                // The values are read inside the graphicsLayer block, so animation frames update
                // only the layer transform and do not rerun the Canvas drawing.
                scaleX = scale.value
                scaleY = scale.value
                rotationZ = tilt.value
            },
    ) {
        // On a canvas 200 px wide, the head radius is 0.19 * 200 = 38 px. Circle radii scale with
        // w only, while oval heights scale with h, so a non-square canvas stretches the ovals but
        // not the circles.
        val w = size.width
        val h = size.height
        val gold = Color(0xFFF6C453)
        val skin = Color(0xFFFFD6A0)
        val ink = Color(0xFF713716)

        // Подставка
        drawOval(
            color = Color(0xFFB87623),
            topLeft = Offset(w * 0.10f, h * 0.81f),
            size = Size(w * 0.80f, h * 0.15f),
        )
        // Тело
        drawOval(
            color = gold,
            topLeft = Offset(w * 0.14f, h * 0.34f),
            size = Size(w * 0.72f, h * 0.57f),
        )
        // Голова и ушки
        drawCircle(skin, w * 0.19f, Offset(w * 0.50f, h * 0.26f))
        drawCircle(skin, w * 0.065f, Offset(w * 0.30f, h * 0.28f))
        drawCircle(skin, w * 0.065f, Offset(w * 0.70f, h * 0.28f))
        drawOval(skin, Offset(w * 0.27f, h * 0.43f), Size(w * 0.46f, h * 0.40f))
        drawOval(
            skin,
            Offset(w * 0.07f, h * 0.47f),
            Size(w * 0.20f, h * 0.17f),
        )
        drawOval(
            skin,
            Offset(w * 0.73f, h * 0.47f),
            Size(w * 0.20f, h * 0.17f),
        )
        // The control point sits lower (0.42h) than both ends (0.30h), and y grows downward, so
        // the curve bows down.
        val smile = Path().apply {
            moveTo(w * 0.40f, h * 0.30f)
            quadraticTo(w * 0.50f, h * 0.42f, w * 0.60f, h * 0.30f)
        }
        drawPath(smile, ink, style = Stroke(width = w * 0.026f))
        // The two short strokes mirror each other about x = 0.5w.
        drawLine(
            ink,
            Offset(w * 0.38f, h * 0.24f),
            Offset(w * 0.44f, h * 0.22f),
            strokeWidth = w * 0.025f,
        )
        drawLine(
            ink,
            Offset(w * 0.56f, h * 0.22f),
            Offset(w * 0.62f, h * 0.24f),
            strokeWidth = w * 0.025f,
        )
        drawCircle(Color(0xFFEAA875), w * 0.025f, Offset(w * 0.50f, h * 0.68f))
        // The seven dots step 0.06w in x, from 0.32w to 0.68w. In y they form an arc that peaks at
        // index 3: it=0 gives 0.42h, it=3 gives 0.42 + 1 * 0.08 = 0.50h, and it=6 gives 0.42h.
        repeat(7) {
            val x = w * (0.32f + it * 0.06f)
            val y = h * (0.42f + (1f - kotlin.math.abs(it - 3) / 3f) * 0.08f)
            drawCircle(Color(0xFF9B3B27), w * 0.023f, Offset(x, y))
        }
        drawOval(
            color = Color(0xFFFFEB8C),
            topLeft = Offset(w * 0.71f, h * 0.57f),
            size = Size(w * 0.19f, h * 0.12f),
        )
        // This circle must be drawn after the oval at 0.71w so it lands on top of it.
        drawCircle(
            Color.White.copy(alpha = 0.75f),
            w * 0.022f,
            Offset(w * 0.80f, h * 0.60f),
        )
    }
}
