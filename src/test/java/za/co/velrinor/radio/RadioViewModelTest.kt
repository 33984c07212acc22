/*
 * Each test builds RadioViewModel on the test application and waits for its engine. It then calls
 * the view model's public methods and polls state and events through Host.await, since every job
 * finishes on another thread. Reads and writes pass through the stub serial port to a Bf888Radio
 * memory image. Some tests also call RadioBridge directly to check that the view model's actions
 * reached the bridge.
 */
package za.co.velrinor.radio

import android.content.Intent
import android.hardware.usb.UsbManager
import androidx.lifecycle.ViewModelProvider
import device.SerialDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import za.co.velrinor.radio.bridge.RadioBridge
import za.co.velrinor.radio.bridge.RadioModel
import za.co.velrinor.radio.bridge.UsbSerialManager
import java.io.File
import java.nio.file.Files

/** The jobs as the screen runs them: RadioViewModel on RadioBridge, radio_bridge and CHIRP. */
@RunWith(RobolectricTestRunner::class)
class RadioViewModelTest {

    @get:Rule
    val settle = Host.settleAfterTest()

    private val app = RuntimeEnvironment.getApplication()
    private val bf888 = RadioModel("Baofeng", "BF-888", "")

    /**
     * Each call makes a separate view model, which the tests use only once engineReady is set.
     */
    private fun viewModel() = RadioViewModel(app).also { vm ->
        Host.await<RadioUiState> { vm.state.value.takeIf { it.engineReady } }
    }

    private fun RadioViewModel.awaitStatus(status: String) =
        Host.await { state.value.takeIf { it.statusMessage == status } }

    /**
     * Clears the event after taking it, so the next awaitEvent waits for a new event instead of
     * returning this one again.
     */
    private fun RadioViewModel.awaitEvent(): RadioEvent = Host.await { events.value }.also { clearEvent() }

    /** A view model with the BF-888 selected that has read from a cable with radio on it. */
    private fun read(radio: SerialDevice?): Pair<RadioViewModel, RadioEvent> {
        val vm = viewModel()
        Host.plugCable(radio)
        vm.selectRadioModel(bf888)
        vm.awaitStatus("Baofeng BF-888 selected.")
        vm.readFromRadio()
        // Pairs the view model with the first event of the read, whether ReadComplete or an Error.
        return vm to vm.awaitEvent()
    }

    private fun readRadio(vararg freqsHz: Long) = read(Host.bf888Radio(*freqsHz)).first

    @Test
    fun mainActivityRescansCablesOnResumeAndAttach() {
        Host.plugCable(null)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val state = ViewModelProvider(activity.get())[RadioViewModel::class.java].state
        Host.await { state.value.takeIf { it.engineReady && it.availableDevices.size == 1 } }
        Thread.sleep(500) // the scan that follows loading the models is over
        Host.plugCable(null)
        // Each step plugs in one more cable first, so the count reaching 2 and then 3 shows that
        // the attach intent and then the resume each made the activity scan again.
        activity.newIntent(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
        Host.await { state.value.takeIf { it.availableDevices.size == 2 } }
        Host.plugCable(null)
        activity.pause().resume()
        Host.await { state.value.takeIf { it.availableDevices.size == 3 } }
    }

    @Test
    fun permissionHeldGrantedOrDenied() {
        // Three cases: permission already held, asked for and granted, asked for and denied.
        // Cables from earlier passes stay plugged in, so single picks this pass's cable by its
        // device.
        for ((held, granted) in listOf(true to true, false to true, false to false)) {
            val vm = viewModel()
            val cable = Host.plugCable(null, permission = held)
            vm.refreshDevices()
            val driver = vm.state.value.availableDevices.single { it.device == cable }
            vm.selectDevice(driver)
            if (!held) {
                // Plays the system's answer to the app's permission request, sent only to this
                // package.
                app.sendBroadcast(Intent("za.co.velrinor.radio.USB_PERMISSION").setPackage(app.packageName)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
            }
            val state = Host.await {
                vm.state.value.takeIf { it.statusMessage == "USB permission granted." || it.errorMessage != null }
            }
            // On denial no device is selected and the error names the denial, which clearError
            // then empties.
            assertEquals(if (granted) driver else null, state.selectedDevice)
            assertEquals(if (granted) null else "USB permission denied.", state.errorMessage)
            vm.clearError()
            assertNull(vm.state.value.errorMessage)
        }
    }

    @Test
    fun selectingAModelKeepsTheEarlierOneOnFailure() {
        val vm = viewModel()
        vm.selectRadioModel(bf888)
        // The BF-888 reports channels 1 to 16.
        assertEquals(1..16, vm.awaitStatus("Baofeng BF-888 selected.").features?.memoryBounds)
        // An unknown model: the failure message shows vendor, model and the third field in
        // brackets, and the earlier selection stays.
        vm.selectRadioModel(RadioModel("Nobody", "X-1", "2"))
        val state = Host.await { vm.state.value.takeIf { it.errorMessage != null } }
        assertEquals("Failed to select Nobody X-1 (2).", state.errorMessage)
        assertEquals(bf888, state.selectedModel)
    }

    @Test
    fun readingListsTheRadiosChannels() {
        val (vm, event) = read(Host.bf888Radio(446_006_250, 446_018_750, 446_100_000))
        assertEquals(RadioEvent.ReadComplete, event)
        val state = vm.state.value
        assertEquals("Read complete. 3 channels loaded.", state.statusMessage)
        assertEquals(listOf(446_006_250L, 446_018_750L, 446_100_000L), state.channels.map { it.freqHz })
        assertEquals(1f, state.progress)
        val reports = mutableListOf<Float>()
        // A second read straight through the bridge, to check that its progress reports never go
        // down and end at 1.
        assertTrue(RadioBridge.readRadio { reports += it })
        assertEquals(reports.sorted(), reports)
        assertEquals(1f, reports.last())
    }

    @Test
    fun readingWithNoRadioAnsweringFails() {
        val (vm, event) = read(null)
        assertEquals(RadioEvent.Error("No response from radio"), event)
        assertEquals("Read failed:\nNo response from radio", vm.state.value.errorMessage)
    }

    @Test
    fun readingAfterTheCableRefusedItsSettings() {
        val vm = viewModel()
        Host.plugCable(Host.bf888Radio(446_006_250))
        val driver = UsbSerialManager.getAvailableDrivers().single()
        // Baud 0 makes the stub port's setParameters throw. The later read can succeed only if
        // that failed connect let go of the cable, because the stub's open refuses a cable still
        // held, with Device busy.
        assertThrows(IllegalArgumentException::class.java) { UsbSerialManager.connect(driver, 0) }
        vm.selectRadioModel(bf888)
        vm.awaitStatus("Baofeng BF-888 selected.")
        vm.readFromRadio()
        assertEquals(RadioEvent.ReadComplete, vm.awaitEvent())
    }

    @Test
    fun writingStoresEditsInTheRadio() {
        val vm = readRadio(446_006_250, 446_018_750)
        vm.updateChannel(vm.state.value.channels[0].copy(freqHz = 446_093_750))
        // updateChannel works in the background, so the test waits until the list shows the edit.
        Host.await { vm.state.value.channels.takeIf { it[0].freqHz == 446_093_750L } }
        vm.writeToRadio()
        assertEquals(RadioEvent.WriteComplete, vm.awaitEvent())
        assertEquals("Write complete.", vm.state.value.statusMessage)
        // Reading back shows the edit stored in the radio's memory, not just in the list.
        vm.readFromRadio()
        vm.awaitEvent()
        assertEquals(listOf(446_093_750L, 446_018_750L), vm.state.value.channels.map { it.freqHz })

        // With SerialDevice.PLUGGED emptied, the write gets no answer, and the failure shows both
        // as the event and in statusMessage.
        SerialDevice.PLUGGED.clear()
        vm.writeToRadio()
        assertEquals(RadioEvent.Error("Write failed:\nNo response from radio"), vm.awaitEvent())
        assertEquals("Write failed:\nNo response from radio", vm.state.value.statusMessage)
    }

    @Test
    fun editingAndClearingChannels() {
        val vm = readRadio(446_006_250, 446_018_750)
        val first = vm.state.value.channels[0].copy(freqHz = 446_175_000, mode = "FM", power = "Low")
        vm.updateChannel(first)
        Host.await { vm.state.value.channels.takeIf { it[0] == first } }
        assertEquals(Triple(446_175_000L, "FM", "Low"), RadioBridge.getChannel(1)?.let { Triple(it.freqHz, it.mode, it.power) })

        // Channel 17 lies outside 1..16, so the update fails and the screen shows the bridge's own
        // last error text.
        vm.updateChannel(first.copy(number = 17))
        Host.await { vm.state.value.errorMessage }
        assertEquals(RadioBridge.getLastError(), vm.state.value.errorMessage)

        vm.clearChannel(2)
        Host.await { vm.state.value.channels.takeIf { it.size == 1 } }
        // Clearing removes the channel from the list and from the bridge, which then gives null
        // for it.
        assertNull(RadioBridge.getChannel(2))
    }

    @Test
    fun savingLoadingAndExportingFiles() {
        val dir = Files.createTempDirectory("radio").toFile()
        val image = File(dir, "radio.img").path
        val vm = readRadio(446_006_250, 446_018_750, 446_031_250)
        vm.saveImageFile(image)
        vm.awaitStatus("Saved to $image")
        // The folder none does not exist in the fresh temp folder, so the save fails.
        vm.saveImageFile(File(dir, "none/radio.img").path)
        Host.await { vm.state.value.statusMessage.takeIf { it.startsWith("Save failed: ") } }

        val csv = File(dir, "channels.csv")
        assertTrue(RadioBridge.exportCsv(csv.path))
        val rows = csv.readLines()
        assertTrue(rows[0].startsWith("Location,Name,Frequency,"))
        // Frequency is in MHz with six decimals, so 446,006,250 Hz is 446.006250, and the empty
        // second column is the unnamed channel.
        assertEquals(listOf("1,,446.006250", "2,,446.018750", "3,,446.031250"), rows.drop(1).map { it.firstThreeColumns() })

        // A fresh view model shows that the image file alone brings back all three channels.
        val loaded = viewModel()
        loaded.loadImageFile(image)
        assertEquals(3, loaded.awaitStatus("Loaded 3 channels from file.").channels.size)
        loaded.loadImageFile(File(dir, "missing.img").path)
        assertTrue(Host.await { loaded.state.value.errorMessage }.contains("No such file"))
    }

    private fun String.firstThreeColumns() = split(",").take(3).joinToString(",")
}
