/*
 * Builds the tutorial's hint prompts from a LocalGame snapshot and returns the first one the
 * player has not read yet. pending adds prompts in a fixed order: three intro prompts, a
 * ribbon-set prompt taken from game notices, prompts for the current phase and turn, a first-yagi
 * prompt, and then scoring, result and gallery prompts once the round is settled. Only the first
 * unread id is returned, so earlier entries take priority, and the caller moves forward by adding
 * shown ids to the read set. resultText explains seat 0's round result using its captures, yagi
 * detection, the entry payment and the game's deltas. gallery is a fixed list built from HatoDeck
 * when the object is initialized.
 */
package ru.nordadex.game.ui

import java.util.Locale
import kotlin.math.abs
import ru.nordadex.game.rules.AdditionalCombinations
import ru.nordadex.game.rules.CardSpec
import ru.nordadex.game.rules.GamePhase
import ru.nordadex.game.rules.HatoDeck
import ru.nordadex.game.rules.LocalGame
import ru.nordadex.game.rules.TutorialGame
import ru.nordadex.game.rules.Yagi
import ru.nordadex.game.rules.YagiDetector

object TutorialLessons {
    /**
     * Explains the result from seat 0's point of view. Every lookup (captured, deltas, balances,
     * entryPayments) uses index 0, and seat 0 is left out of the rival loop below.
     */
    fun resultText(game: LocalGame): String {
        val sb = StringBuilder()
        val captured = game.captured[0].sumOf { it.points }
        // Kotlin integer division truncates toward zero. 65 points gives 15/5 = +3, 40 gives -10/5
        // = -2, 63 gives +2, and 47 gives -3/5 = 0, so shortfalls under 5 cost nothing here.
        val normDelta = (captured - 50) / 5
        // A null list or a missing entry for seat 0 counts as no entry payment.
        val entryPayment = game.entryPayments?.getOrNull(0) ?: 0

        sb.append("У тебя $captured очков. ")
        sb.append(
            when {
                captured < 50 ->
                    "До нормы 50 не хватает ${50 - captured}. " +
                        "За каждые недостающие 5 отдаёшь одну бубышку: итого ${signed(normDelta)}."
                captured > 50 ->
                    "Это на ${captured - 50} больше нормы 50. " +
                        "Каждые лишние 5 дают одну бубышку: итого ${signed(normDelta)}."
                else -> "Ровно норма 50, поэтому по очкам никто никому не платит."
            },
        )
        sb.append("\n\n")

        // Converts each yagi's point value into chips by dividing by 5. For example, 20 points per
        // opponent becomes 4 per rival and 16 in total. The four rivals are fixed in the text, not
        // counted from the seats.
        YagiDetector.detect(game.captured[0]).forEach { yagi ->
            val perRival = yagi.paymentPointsFromEachOpponent / 5
            // Only the three family yagi get the tutorial's own names. Every other yagi uses its
            // displayName.
            val name = when (yagi) {
                Yagi.FAMILY_4 -> "Чой-яги"
                Yagi.FAMILY_10 -> "Пуй-Яги"
                Yagi.FAMILY_12 -> "Пи-яги"
                else -> yagi.displayName
            }
            sb.append("$name: по $perRival от каждого из четырёх соперников, всего +${perRival * 4}.\n")
        }
        // The black-cash check is separate from detect, and its payout is fixed text: 4 from each
        // rival, 16 in total.
        if (YagiDetector.hasBlackCash(game.captured[0])) {
            sb.append("Твоё Тон-той яги: по 4 с четырёх соперников, всего +16.\n")
        }
        // Lists what seat 0 pays for every other seat's yagi. These lines only explain the result;
        // the actual sum comes from deltas[0] below.
        game.seats.filter { it != 0 }.forEach { seat ->
            YagiDetector.detect(game.captured[seat]).forEach { yagi ->
                sb.append("За яги соперника «${yagi.displayName}» ты отдаёшь ${yagi.paymentPointsFromEachOpponent / 5}.\n")
            }
            if (YagiDetector.hasBlackCash(game.captured[seat])) {
                sb.append("За Тон-той яги соперника ты отдаёшь 4.\n")
            }
        }
        sb.append("\n")

        // The entry payment is mentioned only when it is nonzero, and signed() puts a plus sign in
        // front of positive values.
        if (entryPayment != 0) {
            sb.append("До открытия стола: ${signed(entryPayment)} за двадцатку пропускающего. ")
            sb.append("Эта выплата уже прошла.\n")
        }
        // The entry payment is added on top of deltas[0], so the reported round total includes the
        // payment made before the table opened.
        val total = game.deltas[0] + entryPayment
        // chips() picks the Russian noun form that matches the total, so the number and the word
        // agree.
        sb.append("Всего за кон: ${signed(total)} ${chips(total)}.\n")
        sb.append("Твой баланс: ${game.balances[0]}.\n\n")
        sb.append("Дальше покажем, какие ещё яги можно собрать.")
        return sb.toString()
    }

    /**
     * Возвращает первую ещё не прочитанную подсказку для текущего состояния игры.
     */
    fun pending(game: LocalGame, read: Set<String>): TutorialPrompt? {
        // The order of insertion sets the priority, because only the first unread prompt is
        // returned.
        val list = mutableListOf<TutorialPrompt>()

        // welcome, family and points are always added, so they come first until their ids are in
        // the read set.
        list += TutorialPrompt(
            id = "welcome",
            title = "Давай сыграем",
            text = "Разберёмся по ходу игры: как забирать карты, собирать яги " +
                "и считать бубышки. Начнём со знакомства с колодой.",
        )
        list += TutorialPrompt(
            "family",
            "Четыре карты — одна семья",
            "В колоде 12 семей по четыре карты. Карты одной семьи узнаются по общему " +
                "растению. Здесь показана 10-я семья, клён. Забранные со стола карты " +
                "попадают в твои взятки.",
            true,
        )
        list += TutorialPrompt(
            id = "points",
            title = "Какие карты собирать?",
            text = "Карты приносят 0, 5, 10 или 20 очков. Полоска стоит 5, пустышка — 0. " +
                "Пустышки тоже пригодятся: ими можно забирать карты и собирать комбинации. " +
                "Старайся набрать хотя бы 50 очков за кон.",
        )

        // Only the first matching notice is used. Notices whose subtitle is the three-birds
        // combination are skipped, so this branch handles ribbon sets only.
        val ribbonNotice = game.notices.firstOrNull {
            (it.title == "ДВАЖДЫ" || it.title == "ТРИЖДЫ") &&
                it.subtitle != AdditionalCombinations.threeBirds.displayName
        }
        if (ribbonNotice != null) {
            // Семьи, полоски которых входят в объявленный комплект.
            val families = when (ribbonNotice.subtitle) {
                Yagi.RED_POETRY_RIBBONS.displayName -> setOf(1, 2, 3)
                Yagi.PLAIN_RIBBONS.displayName -> setOf(4, 5, 6)
                Yagi.BLUE_RIBBONS.displayName -> setOf(7, 9, 10)
                else -> emptySet()
            }
            // Takes the card with positionFromTop == 2 from each listed family. For {1, 2, 3} that
            // is three cards.
            val cards = ribbonCards(families)
            // "thrice" and "twice" have different ids, so a player can see each one once: "twice"
            // first, then "thrice" when a later notice completes the set.
            list += if (ribbonNotice.title == "ТРИЖДЫ") TutorialPrompt(
                id = "thrice",
                title = "А вот и «трижды»",
                text = "Игрок собрал все три полоски одного комплекта. Это готовое яги: " +
                    "каждый из четырёх соперников отдаёт ему по 6 бубышек, всего 24." +
                    "\n\nПлатят в конце кона. Сами полоски тоже приносят очки: " +
                    "по 5 за карту, всего 15.",
                cards = cards,
            ) else TutorialPrompt(
                id = "twice",
                title = "Что значит «дважды»?",
                text = "Игрок забрал две полоски одного комплекта и показывает их всем. " +
                    "Ещё одна — и получится «трижды».\n\nЗдесь показан весь комплект: " +
                    "${ribbonNotice.subtitle.lowercase(Locale.ROOT)}. Если недостающую полоску " +
                    "заберёт соперник, собрать его уже не выйдет. За «дважды» бубышки пока не платят.",
                cards = cards,
            )
        }

        // The deal, order, entry20 and reveal prompts depend only on the phase. They appear
        // whether or not it is the human's turn.
        if (game.phase == GamePhase.DEAL) {
            list += TutorialPrompt(
                id = "deal",
                title = "Раздаём карты",
                text = "Карты раздаются по две. Каждый получит четыре карты, ещё восемь лягут " +
                    "на стол закрытыми. Сначала выберем пятерых играющих, затем откроем стол.",
            )
        }
        if (game.phase == GamePhase.ORDER) {
            list += TutorialPrompt(
                id = "order",
                title = "Кто начнёт?",
                text = "Каждый вытянет карту для жеребьёвки. Сначала сравниваются семьи: " +
                    "меньший номер идёт раньше. Внутри семьи важен порядок карты в колоде. " +
                    "После жеребьёвки карты возвращаются в колоду.",
            )
        }
        // Held back while any notice is present, so the participation hint shows only on a quiet
        // screen during the human's decision.
        if (game.phase == GamePhase.PARTICIPATION && game.humanTurn && game.notices.isEmpty()) {
            list += TutorialPrompt(
                id = "participation",
                title = "Остаёмся играть",
                text = "За столом восемь участников, но каждый кон играют пятеро. " +
                    "Трое пропускают и ждут следующей раздачи. " +
                    "Нажми «Играю», чтобы остаться в этом коне.",
            )
        }
        // Shown for every ENTRY_PAYMENT phase. The text describes a forced skip, but the code does
        // not check who skipped or why.
        if (game.phase == GamePhase.ENTRY_PAYMENT) {
            list += TutorialPrompt(
                id = "entry20",
                title = "Двадцатка у пропускающего",
                text = "Соперника вынудили пропустить кон, а в его руке есть карта на 20 очков. " +
                    "Каждый из пяти играющих отдаёт ему по 4 бубышки, всего он получает 20. " +
                    "Ты тоже отдаёшь 4. Эта выплата проходит до открытия стола и не заменяет " +
                    "расчёт очков и яги в конце. При добровольном пропуске такой выплаты нет.",
            )
        }
        if (game.phase == GamePhase.REVEAL) {
            list += TutorialPrompt(
                id = "reveal",
                title = "Открываем стол",
                text = "Ищи на столе карты тех же семей, что у тебя в руке. " +
                    "В каждом ходу сначала разыгрываешь карту с руки, затем карту из колоды.",
            )
        }

        // Uses the opening text only on the very first move, when the hand still holds four cards
        // and nothing has been captured yet. Otherwise it uses the general matching rules.
        if (game.humanTurn && game.phase == GamePhase.TURN) {
            list += TutorialPrompt(
                id = "hand",
                title = "Твой ход с руки",
                text = if (game.hands[0].size == 4 && game.captured[0].isEmpty()) {
                    "Начнём с пуй. Нажми подсвеченную карту десятой семьи и выбери пуй на столе. " +
                        "Заберёшь обе карты. Затем откроем карту из колоды."
                } else {
                    "Подсвечена карта для следующего шага. Нажми её. Совпала одна карта семьи — " +
                        "заберёшь обе. Нет совпадений — твоя карта останется на столе. " +
                        "Три совпадения — заберёшь всю семью."
                },
            )

            // recommendedCard gives a card id or null. The id is looked up in seat 0's hand, and
            // if it is not there, the miss and triple hints are skipped.
            val recommended = TutorialGame.recommendedCard(game)
            val card = recommended?.let { id -> game.hands[0].firstOrNull { it.id == id } }
            // "miss" needs zero table cards of the recommended card's family, and "triple" below
            // needs exactly three. With one or two matches, neither hint is added.
            if (card != null && game.table.none { it.family == card.family }) {
                list += TutorialPrompt(
                    id = "miss",
                    title = "Совпадения нет",
                    text = "На столе пока нет этой семьи. Сыгранная карта останется на столе — " +
                        "позже её сможет забрать тот, кто разыграет карту той же семьи.",
                )
            }
            // Three table cards plus the played fourth make a full family of four, which is why
            // this case takes the whole family.
            if (card != null && game.table.count { it.family == card.family } == 3) {
                list += TutorialPrompt(
                    id = "triple",
                    title = "Забираем всю семью",
                    text = "На столе три карты одной семьи. Твоя карта — четвёртая. Сыграй её, " +
                        "чтобы забрать сразу все четыре!",
                )
            }
        }
        // The draw and choice prompts need both the human's turn and the matching phase, so they
        // never show during a rival's draw.
        if (game.humanTurn && game.phase == GamePhase.DRAW) {
            list += TutorialPrompt(
                id = "draw",
                title = "Теперь карта из колоды",
                text = "С руки ты уже сходил. Теперь откроется верхняя карта колоды. " +
                    "Она забирает карты по тем же правилам. Если совпадений два, выберешь, " +
                    "какую забрать.",
            )
        }
        if (game.humanTurn && game.phase == GamePhase.CHOICE) {
            list += TutorialPrompt(
                id = "choice",
                title = "Какую карту забрать?",
                text = "На столе две карты той же семьи. Вместе со своей ты заберёшь одну из них, " +
                    "а другая останется. Нажми подсвеченную карту.",
            )
        }

        // Checked in every phase, so the first-yagi prompt can appear as soon as seat 0 holds all
        // four cards of family 10, even in the middle of a turn.
        if (YagiDetector.detect(game.captured[0]).contains(Yagi.FAMILY_10)) {
            list += TutorialPrompt(
                "yagi",
                "Твоё первое яги!",
                "Ты собрал все четыре карты 10-й семьи. Это Пуй-Яги. " +
                    "Каждый из четырёх соперников отдаст тебе по 4 бубышки, всего 16. " +
                    "Очки самих карт тоже считаются. Доиграем кон до конца.",
                true,
            )
        }
        // The worked numbers in this text match the formula in resultText: (65-50)/5 = 3 and
        // (40-50)/5 = -2.
        if (game.phase == GamePhase.SCORE) {
            list += TutorialPrompt(
                id = "scoring",
                title = "Как считаются бубышки",
                text = "Сначала складываем очки взятых карт и сравниваем с нормой 50. Каждые " +
                    "5 очков сверх нормы дают одну бубышку, а за каждые недостающие 5 придётся " +
                    "отдать одну. Например, 65 очков дают +3, 40 очков — −2, ровно 50 — ноль." +
                    "\n\nЗатем считаем яги: ты получаешь за свои комбинации и платишь за чужие. " +
                    "Эти выплаты складываются с результатом по очкам. Сейчас разберём твой итог.",
            )
        }
        // resultText is rebuilt on each call while settled, even after "result" has been read. The
        // text therefore follows the current balances.
        if (game.settled) {
            list += TutorialPrompt(
                id = "result",
                title = "Кон пройден!",
                text = resultText(game),
            )
            // Adds all ten gallery prompts after the result. Because only one unread prompt is
            // returned per call, they are shown one at a time in list order.
            list += gallery
        }

        // Returns null once every collected prompt id is in read, which ends the tutorial hints
        // for this state.
        return list.firstOrNull { it.id !in read }
    }

    /**
     * Only positive values get a plus sign. Zero stays "0", and negatives keep their own minus,
     * for example -2 becomes "-2".
     */
    private fun signed(value: Int): String = if (value > 0) "+$value" else value.toString()

    /**
     * Chooses the Russian plural by the last digits of the absolute value. 1 and 21 give
     * "бубышка". 2–4 and 22 give "бубышки". 11–14, 111, 0, 5 and 20 give "бубышек". For -3, abs()
     * makes it 3, so the result is "бубышки".
     */
    private fun chips(value: Int): String {
        // abs() keeps the word form the same for gains and losses of equal size.
        val number = abs(value)
        return when {
            // The teens are checked before the last digit, so 11 gets "бубышек" rather than the
            // singular that digit 1 would give.
            number % 100 in 11..14 -> "бубышек"
            number % 10 == 1 -> "бубышка"
            number % 10 in 2..4 -> "бубышки"
            else -> "бубышек"
        }
    }

    /**
     * Returns every HatoDeck card of the given family. The gallery uses it to show the four cards
     * of a family yagi.
     */
    private fun familyCards(family: Int): List<CardSpec> =
        HatoDeck.cards.filter { it.family == family }

    /**
     * A family missing from the set, or a family with no card at position 2, adds nothing. The
     * result has one card per listed family only when each has such a card.
     */
    private fun ribbonCards(families: Set<Int>): List<CardSpec> =
        HatoDeck.cards.filter { families.contains(it.family) && it.positionFromTop == 2 }

    /** Галерея яги, которую показывают после окончания кона. */
    val gallery: List<TutorialPrompt> = listOf(
        TutorialPrompt(
            id = "gallery-family4",
            title = "Чой-яги",
            text = "Собери все четыре карты 4-й семьи. Каждый из четырёх соперников отдаст тебе по 4 бубышки, всего 16.",
            cards = familyCards(4),
        ),
        TutorialPrompt(
            id = "gallery-family10",
            title = "Пуй-Яги",
            text = "Собери все четыре карты 10-й семьи. Каждый из четырёх соперников отдаст тебе по 4 бубышки, всего 16.",
            cards = familyCards(10),
        ),
        TutorialPrompt(
            id = "gallery-family12",
            title = "Пи-яги",
            text = "Собери все четыре карты 12-й семьи. Каждый из четырёх соперников отдаст тебе по 6 бубышек, всего 24.",
            cards = familyCards(12),
        ),
        TutorialPrompt(
            id = "gallery-family11",
            title = "Тон-той яги",
            text = "Собери все четыре карты 11-й семьи. Каждый из четырёх соперников отдаст тебе по 4 бубышки, всего 16.",
            cards = familyCards(11),
        ),
        TutorialPrompt(
            id = "gallery-red",
            title = "Три красные полоски с надписями",
            text = "Собери эти полоски из семей 1, 2 и 3. Две полоски называют «дважды»: пока третью не забрал соперник, комплект ещё можно собрать. За две полоски выплаты нет.\n\nВсе три — это «трижды». Каждый из четырёх соперников отдаст тебе по 6 бубышек, всего 24.",
            cards = ribbonCards(setOf(1, 2, 3)),
        ),
        TutorialPrompt(
            id = "gallery-plain",
            title = "Три красные полоски без надписей",
            text = "Для этого «трижды» нужны полоски из семей 4, 5 и 6. Собери все три: каждый из четырёх соперников отдаст тебе по 6 бубышек, всего 24.",
            cards = ribbonCards(setOf(4, 5, 6)),
        ),
        TutorialPrompt(
            id = "gallery-blue",
            title = "Три синие полоски",
            text = "Для этого «трижды» нужны полоски из семей 7, 9 и 10. Собери все три: каждый из четырёх соперников отдаст тебе по 6 бубышек, всего 24." +
                "\n\nПолоска 12-й семьи в эти комплекты не входит. Очки всех собранных карт считаются как обычно.",
            cards = ribbonCards(setOf(7, 9, 10)),
        ),
        TutorialPrompt(
            id = "gallery-twenties",
            title = "Огван — пять двадцаток",
            text = "Собери все пять двадцаток за один кон. Каждый из четырёх соперников отдаст тебе по 10 бубышек, всего 40. Сами карты дают 100 обычных очков.",
            cards = HatoDeck.cards.filter { it.points == 20 },
        ),
        TutorialPrompt(
            id = "gallery-birds",
            title = "Годори — три птицы",
            text = "Нужны именно эти три птицы: со сливы, у глицинии и летящие гуси. Каждый из четырёх соперников отдаст тебе по 6 бубышек, всего 24.",
            cards = listOf("2-1", "5-1", "8-2").map { id -> HatoDeck.cards.first { it.id == id } },
        ),
        TutorialPrompt(
            id = "gallery-blanks",
            title = "Ёнджом-яги — десять пустышек",
            text = "Собери 10 или больше карт с номиналом 0 за один кон. Каждый из четырёх соперников отдаст тебе по 6 бубышек, всего 24. За кон — одна выплата, даже если пустышек больше десяти.",
        ),
    )
}
