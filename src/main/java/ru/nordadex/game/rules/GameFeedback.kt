package ru.nordadex.game.rules

/** One non-visual response to a game event. */
data class GameFeedback(
    val sound: FeedbackSound? = null,
    val vibration: FeedbackVibration? = null,
)
