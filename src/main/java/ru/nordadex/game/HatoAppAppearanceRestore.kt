package ru.nordadex.game

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Dispose result that puts the status bar icon appearance back to the value it had before the
 * effect ran.
 */
class HatoAppAppearanceRestore(
    private val controller: WindowInsetsControllerCompat,
    private val previousAppearance: Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        controller.isAppearanceLightStatusBars = previousAppearance
    }
}
