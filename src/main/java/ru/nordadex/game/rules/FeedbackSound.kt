/*
 * Lists the sound cues a GameFeedback can carry, at most one per event.
 */
package ru.nordadex.game.rules

enum class FeedbackSound {
    DEAL,
    DISCARD,
    PLACE,
    CAPTURE,
    REVEAL,
    TURN,
    TWENTY,
    CHIPS,
    TIMER,
    TONTOI,
    PI,
    PUN,
    CHOI,
    OGWAN,
    GODORI,
    GODORI_TWICE,
    YEONJOM,
    TWICE,
    THRICE,
    PAHATO,
}
