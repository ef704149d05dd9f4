/*
 * Pairs a wallet balance with the server time and the next credit moment, and renders the wait as
 * a countdown.
 */
package ru.nordadex.game.protocol

import java.util.Locale
import ru.nordadex.game.rules.WalletRecovery

data class WalletRecoverySnapshot(
    val balance: Int,
    val serverNowMillis: Long,
    val nextCreditAt: Long?,
) {
    fun countdown(now: Long): String? {
        if (balance >= WalletRecovery.LIMIT || nextCreditAt == null) return null

        // Rounds up: 1001 ms left shows 00:02, and a deadline already passed shows 00:00.
        val seconds = ((nextCreditAt - now).coerceAtLeast(0) + 999) / 1_000
        return String.format(Locale.ROOT, "+1 через %02d:%02d", seconds / 60, seconds % 60)
    }
}
