/*
 * Maps a monotonic reading onto server time from one paired starting reading.
 */
package ru.nordadex.game.online

class OnlineMotionClock(
    private val serverAtStart: Long,
    private val monotonicAtStart: Long,
) {
    fun now(monotonic: Long): Long = serverAtStart + (monotonic - monotonicAtStart).coerceAtLeast(0)
}
