/*
 * Lists the reasons a command can be refused; both CommandReceipt and CommandEffect.Rejected carry
 * one of these.
 */
package ru.nordadex.game.protocol

enum class CommandError {
    UNSUPPORTED_VERSION,
    INVALID_COMMAND,
    WRONG_SESSION,
    NOT_A_MEMBER,
    BOT_IDENTITY,
    ACTION_ID_REUSED,
    STALE_TURN,
    NOT_YOUR_TURN,
    UNEXPECTED_COMMAND,
    DEADLINE_EXPIRED,
    ILLEGAL_ACTION,
    UNSUPPORTED_COMMAND,
}
