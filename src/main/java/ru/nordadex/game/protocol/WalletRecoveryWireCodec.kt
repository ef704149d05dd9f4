/*
 * Converts WalletRecoverySnapshot to and from a fixed 28-byte big-endian form. Both encode and
 * decode run validate, so each direction enforces the same balance and timing rules, and any
 * mismatch throws IllegalArgumentException.
 */
package ru.nordadex.game.protocol

import java.nio.ByteBuffer
import ru.nordadex.game.rules.WalletRecovery

object WalletRecoveryWireCodec {
    const val MEDIA_TYPE = "application/vnd.hato.wallet-clock-v1+octet-stream"
    const val MAX_BYTES = 28
    private const val MAGIC = 0x48574331

    // Layout: magic, balance, server time, next credit time (-1 if none), format version.
    fun encode(value: WalletRecoverySnapshot): ByteArray {
        validate(value)
        // The fields total 4+4+8+8+4 = 28 bytes, exactly MAX_BYTES.
        return ByteBuffer.allocate(MAX_BYTES)
            .putInt(MAGIC)
            .putInt(value.balance)
            .putLong(value.serverNowMillis)
            .putLong(value.nextCreditAt ?: -1)
            .putInt(1)
            .array()
    }

    fun decode(bytes: ByteArray): WalletRecoverySnapshot {
        require(bytes.size == MAX_BYTES)
        val reader = ByteBuffer.wrap(bytes)
        require(reader.int == MAGIC)
        val snapshot = WalletRecoverySnapshot(
            balance = reader.int,
            serverNowMillis = reader.long,
            nextCreditAt = reader.long.let { moment ->
                require(moment >= -1 && reader.int == 1)
                moment.takeIf { it >= 0 }
            },
        )
        validate(snapshot)
        return snapshot
    }

    private fun validate(value: WalletRecoverySnapshot) {
        // A full balance forbids a credit time. Otherwise the credit time must come after the
        // server time by at most INTERVAL_MILLIS.
        require(value.serverNowMillis >= 0 && if (value.balance >= WalletRecovery.LIMIT) {
            value.nextCreditAt == null
        } else {
            value.nextCreditAt != null &&
                value.nextCreditAt > value.serverNowMillis &&
                value.nextCreditAt - value.serverNowMillis <= WalletRecovery.INTERVAL_MILLIS
        })
    }
}
