/*
 * Per-seat balance changes and in-flight chips at one moment of payment.
 */
package ru.nordadex.game.rules

data class EntryPaymentSnapshot(
    val balanceChanges: List<Int>,
    val flights: List<ChipFlight>,
)
