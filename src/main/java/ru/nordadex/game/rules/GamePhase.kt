/*
 * Phases a snapshot can be in; the planner cues on entering several.
 */
package ru.nordadex.game.rules

enum class GamePhase { ORDER, DEAL, PARTICIPATION, TABLE_DEAL, ENTRY_PAYMENT, REVEAL, TURN, CHOICE, PLAY, CAPTURE, REST, DRAW, SCORE, COLLECT, DISTRIBUTE, READY, ENDED, ERROR }
