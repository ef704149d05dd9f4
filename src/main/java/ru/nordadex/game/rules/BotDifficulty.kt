/*
 * Bot skill levels with display text and a mistakeChance that falls from 0.55 at EASY to 0.06 at
 * PRO.
 */
package ru.nordadex.game.rules

enum class BotDifficulty(
    val title: String,
    val description: String,
    val mistakeChance: Float,
) {
    EASY("Легко", "Берёт очевидные очки, но часто выбирает случайную карту.", 0.55f),
    MEDIUM("Средне", "Учитывает очки и собственные комбинации яги.", 0.22f),
    PRO("Про", "Следит за открытыми картами всех игроков и старается не помогать чужим яги.", 0.06f),
}
