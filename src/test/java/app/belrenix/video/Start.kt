/*
 * Waits until the home list has loaded and no node with the exact text "果" remains. It then
 * gathers every Text semantics value, including those merged into parents, prints them one per
 * line, and draws the decor view into an ARGB bitmap saved as PNG.
 */
package app.belrenix.video

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** The README's start command (not part of the test run): the app against the backend stand-in, its texts printed and its screen drawn to target/screen.png. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule(order = 0) val standIn = StandIn()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        // "加载更多" appears only after the first page has arrived.
        app.waitUntil(10_000) { app.onAllNodesWithText("加载更多").fetchSemanticsNodes().isNotEmpty() }
        app.waitUntil(10_000) { app.onAllNodesWithText("果").fetchSemanticsNodes().isEmpty() }
        // The unmerged tree also reaches texts merged into clickable rows.
        val texts = app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), true).fetchSemanticsNodes()
        println(texts.flatMap { it.config[SemanticsProperties.Text] }.joinToString("\n"))
        val view = app.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Drawn on the UI thread. The NATIVE graphics mode makes the canvas render real pixels.
        app.runOnUiThread { view.draw(Canvas(bitmap)) }
        // The path is relative to the working directory, and opening the stream throws if target
        // does not exist.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
