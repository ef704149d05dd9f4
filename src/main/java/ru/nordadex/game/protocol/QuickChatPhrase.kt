/*
 * Lists the quick-chat phrases, which the codec sends by ordinal position.
 */
package ru.nordadex.game.protocol

enum class QuickChatPhrase(val text: String) {
    PAHATO("Пахато"), HADANCHOY("Хаданчой"), TIKUTAKI("Тикутаки"),
    KUDUNKI("Кудунки"), HELLO("Аннён"), BYE("Чаль га"), LAST_ROUND("Последний кон"),
    HISARI("Хисари")
}
