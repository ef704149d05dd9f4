package ru.nordadex.game.online

import androidx.compose.runtime.DisposableEffectResult

import ru.nordadex.game.ui.GameAudio

internal class OnlineTableFeedbackDisposer(
    private val feedback: OnlineFeedback,
    private val audio: GameAudio,
    private val model: OnlineLobbyModel,
) : DisposableEffectResult {
    /**
     * Runs when the table effect leaves composition. It resets feedback timing, releases audio and
     * clears the presentation state of the model.
     */
    override fun dispose() {
        feedback.resetTiming()
        audio.release()
        model.resetPresentation()
    }
}
