/*
 * Runs the app under Robolectric in an 800x400dp landscape configuration and drives it from the
 * menu with the AppDriver helpers. The first test picks a difficulty and plays the human's cards
 * by tapping their faces, found by the spoken label that label() rebuilds, until the round is
 * settled; it then starts the next round and leaves through the bot. The second test checks that a
 * game in progress survives recreating the activity and is read back by a fresh GameViewModel.
 * Both tests watch GameViewModel state directly while tapping through the UI.
 */
package ru.nordadex.game

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.nordadex.game.rules.CardSpec
import ru.nordadex.game.rules.GamePhase
import ru.nordadex.game.ui.GameViewModel

/**
 * Family names in order, indexed by family - 1 in label().
 */
private val families = listOf("Сосна", "Слива", "Вишня", "Ирис", "Глициния", "Пион", "Клевер", "Луна", "Хризантема", "Клён", "Павловния", "Ива")

/** The spoken label of a card face, as HatoCardFace gives it. */
fun CardSpec.label(): String {
    // A ribbon is named only for the second card from the top of nine of the twelve families. For
    // example, family 4 at position 2 worth 10 points reads "Ирис, полоска, 10 очков".
    val ribbon = if (positionFromTop == 2 && family in setOf(1, 2, 3, 4, 5, 6, 7, 9, 10)) "полоска, " else ""
    return "${families[family - 1]}, $ribbon$points очков"
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land")
class LocalGameScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * JUnit builds a new instance for every test, so this runs before each test's activity is
     * started by the rule.
     */
    init {
        forgetEarlierApplication()
    }

    /**
     * Only enabled, clickable nodes match, so a face with the same label that cannot be tapped is
     * skipped; [0] takes the first if several remain.
     */
    private fun click(card: CardSpec) =
        compose.onAllNodes(hasContentDescription(card.label()) and hasClickAction() and isEnabled())[0].performClick()

    @Test
    fun aRoundIsPlayedFromTheMenuToTheSettlementAndTheNextRound() {
        compose.onNodeWithText("Играть").performClick()
        compose.onNodeWithText("Про").performClick()
        // The activity's model, read directly to follow the game phase.
        val model = ViewModelProvider(compose.activity)[GameViewModel::class.java]
        compose.awaitUntil("the first-turn order") { compose.shows("Определяем первый ход") }
        compose.awaitUntil("the table") { model.game?.phase == GamePhase.DEAL }
        compose.onNodeWithText("×1").performClick()
        var played = 0
        // The condition runs on every poll and also acts. On the human's turn it plays the first
        // hand card if that card may be played, or answers a capture choice. It ends once the
        // round is READY with no notices left.
        compose.awaitUntil("the settlement", timeoutMillis = 180_000) {
            val game = model.game!!
            if (game.humanTurn && game.phase == GamePhase.TURN && model.canPlay(game.hands[0].first().id)) {
                val card = game.hands[0].first()
                click(card)
                // Waiting here keeps the next poll from tapping the same card again before the
                // model has taken it.
                compose.awaitUntil("the card to leave the hand") { card !in model.game!!.hands[0] || model.game!!.phase == GamePhase.CHOICE }
                played++
            }
            if (game.humanTurn && game.phase == GamePhase.CHOICE) {
                compose.onNodeWithText("Какую карту забрать?").assertExists()
                // Picks the last card offered.
                click(game.choices.last())
                compose.awaitUntil("the capture") { model.game!!.phase != GamePhase.CHOICE }
            }
            game.phase == GamePhase.READY && game.notices.isEmpty()
        }
        // The rules page deals each player four cards, so a full round means at least four plays.
        assertTrue("the player played $played cards", played >= 4)
        compose.onNodeWithText("Расчёт завершён").assertExists()
        // Settlement is zero-sum: what some players pay, the others receive.
        assertEquals(0, model.game!!.deltas.sum())
        compose.onNodeWithText("Следующий кон").performClick()
        compose.awaitUntil("the next round") { model.game!!.round == 2 }
        // Leaving: the bot plays the round out, then the table goes back to the menu.
        compose.onNodeWithText("Уйти").performClick()
        compose.onNodeWithText("Доиграть ботом").performClick()
        compose.awaitUntil("the bot") { model.game!!.leaving }
        compose.onNodeWithText("В меню").performClick()
        compose.onNodeWithText("Вернуться в меню?").assertExists()
        // Index 1 is the second match, because the button that opened the question also reads "В
        // меню".
        compose.onAllNodesWithText("В меню")[1].performClick()
        compose.awaitUntil("the menu") { compose.shows("Обучение") }
    }

    @Test
    fun anUnfinishedGameIsSavedAndBackAfterTheActivityIsRecreated() {
        compose.onNodeWithText("Играть").performClick()
        compose.onNodeWithText("Легко").performClick()
        val model = ViewModelProvider(compose.activity)[GameViewModel::class.java]
        // Waits for REVEAL so that a hand has been dealt before it is recorded.
        compose.awaitUntil("the deal") { model.game?.phase == GamePhase.REVEAL }
        val hand = model.game!!.hands[0]
        // Recreation keeps the activity's view model, so the same hand must come back.
        compose.activityRule.scenario.recreate()
        compose.awaitUntil("the table") { compose.shows("Кон 1") }
        assertEquals(hand, ViewModelProvider(compose.activity)[GameViewModel::class.java].game!!.hands[0])
        // A new model, as after a restart of the process, reads the same game from its file.
        val restarted = GameViewModel(compose.activity.application)
        // Waits for the new model to finish loading before reading its game.
        compose.awaitUntil("the saved game") { !restarted.loading }
        assertEquals(hand, restarted.game!!.hands[0])
    }
}
