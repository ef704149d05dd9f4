/*
 * Defines the app's Material 3 look as one fixed light color scheme, a set of corner shapes and a
 * typography variant, then applies all three through the HatoTheme composable. The three values
 * are private and built once, so content reaches them only through MaterialTheme lookups inside
 * HatoTheme.
 */
package ru.nordadex.game.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

/**
 * Only a light scheme is built, so dark system settings do not change these colors. Several roles
 * share one value: tertiary repeats primary, surface and surfaceContainer repeat background, and
 * surfaceContainerHighest repeats surfaceVariant.
 */
private val HatoColors = lightColorScheme(
    primary = Color(0xFF76531D),
    onPrimary = Color(0xFFFFF1D4),
    primaryContainer = Color(0xFFE7BD75),
    onPrimaryContainer = Color(0xFF26372F),
    secondary = Color(0xFF345C45),
    onSecondary = Color(0xFFFFF1D4),
    secondaryContainer = Color(0xFFDFE7D4),
    onSecondaryContainer = Color(0xFF26372F),
    tertiary = Color(0xFF76531D),
    onTertiary = Color(0xFFFFF1D4),
    tertiaryContainer = Color(0xFFE7BD75),
    onTertiaryContainer = Color(0xFF26372F),
    error = Color(0xFFA32622),
    onError = Color.White,
    errorContainer = Color(0xFFF8DDD6),
    onErrorContainer = Color(0xFF681C19),
    background = Color(0xFFF5EDDC),
    onBackground = Color(0xFF26372F),
    surface = Color(0xFFF5EDDC),
    onSurface = Color(0xFF26372F),
    surfaceVariant = Color(0xFFE8DFCC),
    onSurfaceVariant = Color(0xFF4E584B),
    surfaceTint = Color(0xFF76531D),
    inverseSurface = Color(0xFF193C2F),
    inverseOnSurface = Color(0xFFFFF1D4),
    inversePrimary = Color(0xFFE7BD75),
    outline = Color(0xFF7A806D),
    outlineVariant = Color(0xFFD0C6AF),
    surfaceBright = Color(0xFFFFFAF0),
    surfaceDim = Color(0xFFE3D9C4),
    surfaceContainer = Color(0xFFF5EDDC),
    surfaceContainerHigh = Color(0xFFEFE5D1),
    surfaceContainerHighest = Color(0xFFE8DFCC),
    surfaceContainerLow = Color(0xFFF8F1E2),
    surfaceContainerLowest = Color(0xFFFFFAF0),
)

/**
 * Corner radii grow from 8 dp to 24 dp across the tiers, and components pick a tier by their size.
 */
private val HatoShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(12.dp),
    large = RoundedCornerShape(16.dp),
    extraLarge = RoundedCornerShape(24.dp),
)

/**
 * Starts from the default Material 3 typography and changes only the font family of the three
 * headline styles and titleLarge to Serif. Size, weight and spacing stay as they were, and every
 * other style is left as is.
 */
private val HatoTypography = Typography().run {
    copy(
        headlineLarge = headlineLarge.copy(fontFamily = FontFamily.Serif),
        headlineMedium = headlineMedium.copy(fontFamily = FontFamily.Serif),
        headlineSmall = headlineSmall.copy(fontFamily = FontFamily.Serif),
        titleLarge = titleLarge.copy(fontFamily = FontFamily.Serif),
    )
}

@Composable
fun HatoTheme(content: @Composable () -> Unit) {
    // Composables inside content get these values from MaterialTheme.colorScheme, shapes and
    // typography.
    MaterialTheme(
        colorScheme = HatoColors,
        shapes = HatoShapes,
        typography = HatoTypography,
        content = content,
    )
}
