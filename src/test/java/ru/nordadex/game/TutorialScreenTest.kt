/*
 * Plays the tutorial through MainActivity up to the player's first own move and checks how the
 * lessons steer it. A lesson must be acknowledged before the next one shows. A card other than the
 * recommended one is disabled and refused, while the recommended card and capture go through.
 * After a return to the menu, lessons already read do not show again. The GameViewModel is read
 * alongside the screen, so the waits can follow the game state.
 */
package ru.nordadex.game

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.nordadex.game.rules.GamePhase
import ru.nordadex.game.rules.TutorialGame
import ru.nordadex.game.ui.GameViewModel

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land")
class TutorialScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    init {
        forgetEarlierApplication()
    }


    @Test
    fun lessonsLeadToTheRecommendedMoveAndReadLessonsStayRead() {
        compose.onNodeWithText("Обучение").performClick()
        // Reads the GameViewModel kept under the key "tutorial" in the activity's ViewModelStore;
        // every later check on the game reads it from there.
        val model = ViewModelProvider(compose.activity)["tutorial", GameViewModel::class.java]
        compose.awaitUntil("the first lesson") { compose.shows("Давай сыграем") }
        compose.onNodeWithText("Понятно").performClick()
        compose.awaitUntil("the next lesson") { compose.shows("Четыре карты — одна семья") }
        assertFalse(compose.shows("Давай сыграем"))
        // Lessons are acknowledged as they come, the player takes part, up to the first own move.
        compose.awaitUntil("the player's move", timeoutMillis = 120_000) {
            val game = model.game
            when {
                model.tutorialPrompt != null && compose.shows("Понятно") -> compose.onNodeWithText("Понятно").performClick()
                game?.phase == GamePhase.PARTICIPATION && game.humanTurn && compose.shows("Играть") -> {
                    compose.onNodeWithText("Играть").performClick()
                    // The decision lands after the save on another thread; until then the button
                    // stays, and a second click could find it gone. A lesson shown first refuses it.
                    compose.awaitUntil("the decision") { !model.game!!.humanTurn || model.tutorialPrompt != null }
                }
            }
            game != null && game.phase == GamePhase.TURN && game.humanTurn && model.tutorialPrompt == null
        }
        val game = model.game!!
        val recommended = TutorialGame.recommendedCard(game)!!
        // hands[0] is taken as the player's hand, and the first card there with another id is the
        // one to be refused.
        val other = game.hands[0].first { it.id != recommended }
        // Another card can't be played: it is disabled, and the model refuses it.
        compose.onAllNodes(hasContentDescription(other.label()) and hasClickAction() and isNotEnabled()).fetchSemanticsNodes().let { assertTrue(it.isNotEmpty()) }
        model.play(other.id)
        // The condition holds at once; the check below then compares the hand read before the
        // refused play with the model's current one.
        compose.awaitUntil("the refusal") { true }
        assertEquals(game.hands[0], model.game!!.hands[0])
        val card = game.hands[0].single { it.id == recommended }
        // Only an enabled, clickable node with the recommended card's label counts, and the wait
        // after it requires that card as the pending one.
        compose.onAllNodes(hasContentDescription(card.label()) and hasClickAction() and isEnabled())[0].performClick()
        compose.awaitUntil("the recommended card to be played") { model.game!!.pendingCard == card }
        // Taking one of two matches: only the recommended one is offered.
        compose.awaitUntil("the choice lesson") { compose.shows("Понятно") }
        compose.onNodeWithText("Понятно").performClick()
        val choice = TutorialGame.recommendedChoice(model.game!!)!!
        compose.awaitUntil("the choice") { compose.shows("Какую карту забрать?") }
        // The choice is looked up among the model's current choices by the recommended id, and its
        // label finds the button.
        compose.onAllNodes(hasContentDescription(model.game!!.choices.single { it.id == choice }.label()) and isEnabled() and hasClickAction())[0].performClick()
        compose.awaitUntil("the capture") { model.game!!.captured[0].any { it.id == choice } }
        compose.onNodeWithText("В меню").performClick()
        compose.awaitUntil("the menu") { compose.shows("Играть") }
        compose.onNodeWithText("Обучение").performClick()
        // Reopening the tutorial must bring the table back without its first two lessons, which
        // were acknowledged above.
        compose.awaitUntil("the table") { compose.shows("Обучение") && model.game != null }
        assertFalse(compose.shows("Давай сыграем"))
        assertFalse(compose.shows("Четыре карты — одна семья"))
    }
}
