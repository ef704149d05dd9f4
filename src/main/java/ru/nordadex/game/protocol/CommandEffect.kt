/*
 * The outcome of a command: either an updated game with its next decision window, or a rejection
 * error.
 */
package ru.nordadex.game.protocol

sealed interface CommandEffect<out T> {
    data class Applied<T>(val game: T, val decision: DecisionWindow?) : CommandEffect<T>
    data class Rejected(val error: CommandError) : CommandEffect<Nothing>
}
