/*
 * Lifecycle states of a reseat ballot; close() yields ACCEPTED or REJECTED.
 */
package ru.nordadex.game.protocol

enum class ReseatStatus { OPEN, ACCEPTED, REJECTED, APPLIED }
