package ru.nordadex.game

import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import ru.nordadex.game.ui.GameViewModel

class HatoAppTutorialDispose(
    private val tutorial: GameViewModel,
    private val model: GameViewModel,
    private val activity: ComponentActivity,
) : DisposableEffectResult {
    /**
     * Hides both games and clears keep-screen-on, so the screen can sleep again after this effect
     * leaves composition.
     */
    override fun dispose() {
        // Mark both games as not visible and drop the keep-screen-on flag.
        tutorial.gameVisible = false
        model.gameVisible = false
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
