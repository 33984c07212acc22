/*
 * Drives the real MainActivity through Compose semantics, finding nodes by the text a user would
 * read. Each step waits with awaitText because the app's loading, scanning and reading finish on
 * other threads. On a timeout, awaitText lists what the screen does show. Cables come from Host,
 * so the stub prober finds them in Robolectric's UsbManager.
 */
package za.co.velrinor.radio

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import za.co.velrinor.radio.bridge.RadioBridge

/** The app as a user meets it: MainActivity launched by the host, used through its screen. */
@RunWith(RobolectricTestRunner::class)
class AppScreenTest {

    /**
     * Order 0 makes this the outer rule, so its looper flush runs after the compose rule has
     * finished with the activity, not before.
     */
    @get:Rule(order = 0)
    val settle = Host.settleAfterTest()

    @get:Rule(order = 1)
    val screen = createAndroidComposeRule<MainActivity>()

    private fun awaitText(text: String, substring: Boolean = false) = try {
        screen.waitUntil(30_000) { screen.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) {
        // Every text node matches, since the empty string is a substring of any text, and all
        // their texts go into the failure message.
        val shown = screen.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].joinToString() }
        throw AssertionError("\"$text\" not shown in 30 s; the screen shows $shown", e)
    }

    @Test
    fun startsWithTheModelsLoadedAndNoCable() {
        // The bridge is asked for its models once the app has loaded them, not while it loads them.
        awaitText(" radio models loaded.", substring = true)
        screen.onNodeWithText("${RadioBridge.getRadioModels().size} radio models loaded.").assertExists()
        screen.onNodeWithText("Channel Programmer").assertExists()
        screen.onNodeWithText("1. USB Cable").assertExists()
        screen.onNodeWithText("No USB serial devices detected", substring = true).assertExists()
        screen.onNodeWithText("2. Radio Model").assertDoesNotExist()
    }

    @Test
    fun readsTheRadioOnTheChosenCable() {
        awaitText("1. USB Cable")
        // The cable is plugged in after launch, so it shows only once Refresh rescans, listed by
        // its productName, "USB-Serial Cable" with its number.
        val cable = Host.plugCable(Host.bf888Radio(446_006_250, 446_018_750, 446_031_250))
        screen.onNodeWithContentDescription("Refresh").performClick()
        awaitText(cable.productName!!)
        screen.onNodeWithText(cable.productName!!).performClick()
        awaitText("USB permission granted.")
        screen.onNodeWithText("2. Radio Model").performClick()
        screen.onNode(hasSetTextAction()).performTextInput("BF-888")
        screen.onNodeWithText("Baofeng BF-888").performClick()
        awaitText("Baofeng BF-888 selected.")
        // The open model list pushes the buttons off the screen, so close it as a user would.
        screen.onNodeWithText("2. Radio Model — Baofeng BF-888").performClick()
        screen.onNodeWithText("Read Radio").performClick()
        awaitText("Channels (3)")
        // 446,006,250 Hz shows rounded to four decimals of MHz.
        screen.onNodeWithText("  1  446.0063 MHz").assertExists()
    }
}
