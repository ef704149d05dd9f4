/*
 * Checks that a fresh start draws the menu and not a blank window: the decor view is drawn into a
 * bitmap, saved as a PNG and sampled for distinct colours.
 */
package ru.nordadex.game

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Starts the program (MainActivity with the real HatoApplication) and saves what shows to target/hato-start.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land")
class StartScreenshotTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsAndDrawsTheMenu() {
        compose.onNodeWithText("Играть").assertExists()
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Drawing runs on the UI thread; the NATIVE graphics mode above is what lets Robolectric
        // render real pixels into the canvas.
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        File("target/hato-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val colors = HashSet<Int>()
        // Every fourth pixel in each direction is read, so an 800 by 400 pixel bitmap gives 200 ×
        // 100 = 20,000 samples, and more than three distinct colours must turn up among them.
        for (x in 0 until bitmap.width step 4) for (y in 0 until bitmap.height step 4) colors.add(bitmap.getPixel(x, y))
        assertTrue("only ${colors.size} colours", colors.size > 3)
    }
}
