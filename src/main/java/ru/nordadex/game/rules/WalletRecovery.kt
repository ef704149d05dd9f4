/*
 * Refills a balance by one unit per elapsed interval, up to LIMIT. It also returns the updated
 * anchor time and the number of units added.
 */
package ru.nordadex.game.rules

import kotlin.math.min

object WalletRecovery {
    const val LIMIT = 20
    const val INTERVAL_MILLIS = 5 * 60_000L

    fun apply(balance: Int, anchor: Long?, now: Long): RecoveredWallet {
        require(now >= 0 && (anchor == null || anchor >= 0))
        if (balance >= LIMIT) return RecoveredWallet(balance, null, 0)
        if (anchor == null) return RecoveredWallet(balance, now, 0)
        if (now <= anchor) return RecoveredWallet(balance, anchor, 0)
        // For example, with balance 17 and 11 minutes past the anchor, 2 whole intervals have
        // passed. The cap is 3, so 2 units are added.
        val added = min((now - anchor) / INTERVAL_MILLIS, min((LIMIT - balance).toLong(), Int.MAX_VALUE.toLong())).toInt()
        val next = Math.addExact(balance, added)
        // The anchor moves forward only by whole intervals, so leftover time carries over. At
        // LIMIT the anchor becomes null.
        return RecoveredWallet(next, (anchor + added * INTERVAL_MILLIS).takeIf { next < LIMIT }, added)
    }
}
