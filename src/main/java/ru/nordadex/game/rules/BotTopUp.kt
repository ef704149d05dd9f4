/*
 * Holds a bot's balance, top-up amount and payment count together.
 */
package ru.nordadex.game.rules

data class BotTopUp(val balance: Int, val amount: Int, val payments: Int)
