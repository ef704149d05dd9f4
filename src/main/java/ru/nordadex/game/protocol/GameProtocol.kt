/*
 * Holds the game protocol's version number as a compile-time constant.
 */
package ru.nordadex.game.protocol

const val GAME_PROTOCOL_VERSION: Int = 1
