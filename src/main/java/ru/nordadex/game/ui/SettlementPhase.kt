/*
 * Steps of settlement, ending at READY.
 */
package ru.nordadex.game.ui

enum class SettlementPhase { SCORE, COLLECT, DISTRIBUTE, READY }
