package ru.nordadex.game.online

/**
 * Server time estimated from the last server sample plus the elapsed realtime since it arrived;
 * before the first sample the device clock stands in.
 */
class OnlineClock {
    private var offset: Long? = null

    fun sample(serverNowMillis: Long, receivedElapsedRealtime: Long) {
        offset = serverNowMillis - receivedElapsedRealtime
    }

    fun now(elapsedRealtime: Long): Long = offset?.let { elapsedRealtime + it } ?: System.currentTimeMillis()
}
