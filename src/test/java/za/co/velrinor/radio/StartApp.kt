/*
 * The init block runs before the rule launches MainActivity, so the app's first scan already finds
 * the cable. The test asserts nothing: it waits up to 30 s for text containing "Vendor:", then
 * prints every non-root node's text with duplicates dropped.
 */
package za.co.velrinor.radio

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app in its host, as `mvn -B test -Dtest=StartApp`: plugs in one cable with a radio
 * holding three channels, launches MainActivity, lets it settle and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    init {
        Host.plugCable(Host.bf888Radio(446_006_250, 446_018_750, 446_031_250))
    }

    @get:Rule
    val screen = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        screen.waitUntil(30_000) {
            screen.onAllNodesWithText("Vendor:", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        // A node may carry several texts, which flatMap joins, and nodes without any add nothing.
        val texts = screen.onAllNodes(isRoot().not()).fetchSemanticsNodes().flatMap { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
        }
        println("The screen shows:\n" + texts.distinct().joinToString("\n") { "  $it" })
    }
}
