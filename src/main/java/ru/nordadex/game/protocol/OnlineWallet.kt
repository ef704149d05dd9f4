/*
 * An online player's balance, starting at 20, and whether a top-up has been used.
 */
package ru.nordadex.game.protocol

data class OnlineWallet(
    val balance: Int = 20,
    val topUpUsed: Boolean = false,
)
