/*
 * Vibration cues a GameFeedback may carry with or without a sound.
 */
package ru.nordadex.game.rules

enum class FeedbackVibration {
    TURN,
    PLAY,
    CAPTURE,
    YAGI,
    WIN,
    TWENTY,
}
