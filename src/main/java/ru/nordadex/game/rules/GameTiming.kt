/*
 * Scales base durations by 0.9, with at least 1 ms: millis(2_300) gives 2070, and a fast decision
 * notice lasts 414 ms.
 */
package ru.nordadex.game.rules

object GameTiming {
    const val animationScale = .9f
    const val noticeGapMillis = 300L
    fun millis(original: Int) = (original * animationScale).toInt().coerceAtLeast(1)
    val noticeMillis = millis(2_300).toLong()
    val departureMillis = millis(750)
    val departureWindowMillis = millis(800)
    fun playbackScale(fast: Boolean) = animationScale / if (fast) 5f else 1f
    fun noticeDuration(fast: Boolean, decision: Boolean) = if (decision && fast) noticeMillis / 5 else noticeMillis
}
