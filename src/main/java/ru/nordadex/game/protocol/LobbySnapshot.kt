/*
 * A player's lobby state at one revision, with an optional room and recovery data.
 */
package ru.nordadex.game.protocol

data class LobbySnapshot(
    val revision: Long,
    val self: PlayerIdentity,
    val room: PrivateRoom?,
    val wallet: OnlineWallet = OnlineWallet(),
    val recovery: WalletRecoverySnapshot? = null
)
