package ru.nordadex.game

/**
 * Top-level destinations; private, so only this file's code can refer to them.
 */
private enum class Screen {
    HOME, DIFFICULTY, GAME, TUTORIAL, RULES, ABOUT, SETTINGS, ACHIEVEMENTS, ONLINE, ONLINE_GAME,
}
