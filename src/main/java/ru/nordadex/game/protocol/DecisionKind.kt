/*
 * Names the three decision kinds a pending turn may await; GameCommandProcessor maps command
 * bodies onto them.
 */
package ru.nordadex.game.protocol

enum class DecisionKind { PARTICIPATION, PLAY_CARD, CHOOSE_CAPTURE }
