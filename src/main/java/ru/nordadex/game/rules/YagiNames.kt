/*
 * Rewrites yagi names in display text, applying each replacement in order to the previous result.
 */
package ru.nordadex.game.rules

object YagiNames {
    fun display(text: String): String = text
        .replace("ТОНТОЙ-ЯГИ", "Тон-той яги")
        .replace("Тонтой-яги", "Тон-той яги")
        .replace("Чёрная касса", "Тон-той яги")
        .replace("чёрная касса", "Тон-той яги")
        .replace("Пун-яги", "Пуй-Яги")
}
