/*
 * Holds a balance, an amount and an optional anchor that may be null.
 */
package ru.nordadex.game.rules

data class RecoveredWallet(val balance: Int, val anchor: Long?, val amount: Int)
