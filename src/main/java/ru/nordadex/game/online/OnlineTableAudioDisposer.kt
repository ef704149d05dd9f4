package ru.nordadex.game.online

import androidx.compose.runtime.DisposableEffectResult

import ru.nordadex.game.ui.AudioSettings
import ru.nordadex.game.ui.GameAudio

/** Silences table audio when leaving the table. */
internal class OnlineTableAudioDisposer(
    private val audio: GameAudio,
    private val options: AudioSettings,
) : DisposableEffectResult {
    /**
     * Passes false for all three switches together with the current settings.
     */
    override fun dispose() = audio.update(false, false, false, options)
}
