/*
 * Holds the UI state for reading, editing, loading and saving radio channel memories through
 * RadioBridge, and for picking a USB-serial device. Every state change goes through
 * MutableStateFlow.update, which applies each copy atomically, so progress callbacks and finishing
 * coroutines can write fields at the same time. Most bridge work is launched on Dispatchers.IO in
 * viewModelScope, so it is cancelled when the view model is cleared. Construction starts bridge
 * initialisation in the background. When that succeeds it fills in the model list and then scans
 * for devices. One-shot outcomes go into a separate nullable event flow, and the UI resets it with
 * clearEvent.
 */
package za.co.velrinor.radio

import android.app.Application
import android.content.Context
import android.hardware.usb.UsbManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialProber
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import za.co.velrinor.radio.bridge.ChannelMemory
import za.co.velrinor.radio.bridge.RadioBridge
import za.co.velrinor.radio.bridge.RadioModel
import za.co.velrinor.radio.bridge.UsbSerialManager

class RadioViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Single source of UI state. Each method copies only the fields it owns and leaves the rest as
     * they were.
     */
    private val _state = MutableStateFlow(RadioUiState())
    val state: StateFlow<RadioUiState> = _state.asStateFlow()

    /** One-shot events that the UI should consume once then clear. */
    private val _events = MutableStateFlow<RadioEvent?>(null)
    /**
     * A StateFlow skips a value equal to the current one, so the UI must call clearEvent before a
     * second identical event, such as two reads in a row, will be delivered.
     */
    val events: StateFlow<RadioEvent?> = _events.asStateFlow()

    init {
        // The constructor returns before the bridge is ready. engineReady stays false until the
        // model list has loaded.
        initialisePython()
    }

    // ── Initialisation ────────────────────────────────────────────────────────

    private fun initialisePython() = viewModelScope.launch(Dispatchers.IO) {
        try {
            RadioBridge.initialize(getApplication())
            val models = RadioBridge.getRadioModels()
            _state.update {
                it.copy(radioModels = models, engineReady = true,
                        statusMessage = "${models.size} radio models loaded.")
            }
            // Runs on the IO thread here. It only queries the USB service and updates the flow.
            refreshDevices()
        } catch (e: Exception) {
            // On failure engineReady stays false and no device scan happens.
            _state.update { it.copy(errorMessage = "Failed to initialise: ${e.message}") }
        }
    }

    // ── Device management ─────────────────────────────────────────────────────

    /** Scan for connected USB-serial devices. */
    fun refreshDevices() {
        val manager = getApplication<Application>()
            .getSystemService(Context.USB_SERVICE) as UsbManager
        // The new list replaces the old one, so devices that were unplugged drop out of it.
        val devices = UsbSerialProber.getDefaultProber().findAllDrivers(manager)
        _state.update { it.copy(availableDevices = devices) }
    }

    /** Called after the user selects a device. */
    fun selectDevice(driver: UsbSerialDriver) {
        // The device is recorded before permission is answered. The denial callback sets it back
        // to null and records the error.
        _state.update { it.copy(selectedDevice = driver, errorMessage = null) }
        // Request USB permission
        UsbSerialManager.requestPermission(
            driver.device,
            { _state.update { it.copy(statusMessage = "USB permission granted.") } },
            { _state.update { it.copy(selectedDevice = null, errorMessage = "USB permission denied.") } },
        )
    }

    // ── Radio model selection ─────────────────────────────────────────────────

    fun selectRadioModel(model: RadioModel) = viewModelScope.launch(Dispatchers.IO) {
        // When this returns false, selectedModel and features keep their previous values.
        val ok = RadioBridge.selectRadio(model.vendor, model.model, model.variant)
        if (ok) {
            val features = RadioBridge.getRadioFeatures()
            _state.update {
                it.copy(selectedModel = model, features = features,
                        statusMessage = "${model.displayName} selected.", errorMessage = null)
            }
        } else {
            _state.update { it.copy(errorMessage = "Failed to select ${model.displayName}.") }
        }
    }

    // ── Read from radio ───────────────────────────────────────────────────────

    fun readFromRadio() = viewModelScope.launch(Dispatchers.IO) {
        // Progress and any old error are reset first, so a stale failure doesn't show during a new
        // read.
        _state.update { it.copy(isLoading = true, progress = 0f, statusMessage = "Reading from radio…", errorMessage = null) }

        // The bridge reports progress as a number, which is converted to Float. Each report is a
        // separate atomic update while the read runs.
        val ok = RadioBridge.readRadio { progress ->
            _state.update { it.copy(progress = progress.toFloat()) }
        }

        if (ok) {
            val channels = RadioBridge.getChannels()
            _state.update {
                it.copy(channels = channels, isLoading = false, progress = 1f,
                        statusMessage = "Read complete. ${channels.size} channels loaded.")
            }
            // The event is set after the state update, so an observer reacting to it already sees
            // the new channels.
            _events.value = RadioEvent.ReadComplete
        } else {
            val err = RadioBridge.getLastError()
            _state.update { it.copy(isLoading = false, errorMessage = "Read failed:\n$err") }
            // The event carries the bare bridge error, while errorMessage adds the "Read failed:"
            // prefix.
            _events.value = RadioEvent.Error(err)
        }
    }

    // ── Write to radio ────────────────────────────────────────────────────────

    fun writeToRadio() = viewModelScope.launch(Dispatchers.IO) {
        _state.update { it.copy(isLoading = true, progress = 0f, statusMessage = "Writing to radio…", errorMessage = null) }

        val ok = RadioBridge.writeRadio { progress ->
            _state.update { it.copy(progress = progress.toFloat()) }
        }

        // The same string feeds both the state and the event, so here, unlike a read, the Error
        // event carries the "Write failed:" prefix.
        val status = if (ok) "Write complete." else "Write failed:\n${RadioBridge.getLastError()}"
        // Progress ends at 1 on success and drops back to 0 on failure; a failure message goes
        // into statusMessage, not errorMessage.
        _state.update { it.copy(isLoading = false, progress = if (ok) 1f else 0f, statusMessage = status) }
        _events.value = if (ok) RadioEvent.WriteComplete else RadioEvent.Error(status)
    }

    // ── Channel editing ───────────────────────────────────────────────────────

    fun updateChannel(channel: ChannelMemory) = viewModelScope.launch(Dispatchers.IO) {
        val ok = RadioBridge.setChannel(channel)
        if (ok) {
            // Replaces the entries whose number matches. If none match, the list is unchanged and
            // nothing is added.
            _state.update { s -> s.copy(channels = s.channels.map { if (it.number == channel.number) channel else it }) }
        } else {
            _state.update { it.copy(errorMessage = RadioBridge.getLastError()) }
        }
    }

    fun clearChannel(number: Int) = viewModelScope.launch(Dispatchers.IO) {
        // When the bridge returns false, the state is left alone and no error is recorded.
        if (RadioBridge.clearChannel(number)) {
            // Removes every entry with that number, not just the first.
            _state.update { s -> s.copy(channels = s.channels.filter { it.number != number }) }
        }
    }

    // ── File operations ───────────────────────────────────────────────────────

    fun loadImageFile(path: String) = viewModelScope.launch(Dispatchers.IO) {
        // Unlike reading, this does not reset progress or an earlier errorMessage.
        _state.update { it.copy(isLoading = true, statusMessage = "Loading $path…") }
        val ok = RadioBridge.loadImage(path)
        if (ok) {
            val channels = RadioBridge.getChannels()
            // Features are refreshed along with channels, while selectedModel keeps whatever was
            // chosen before.
            val features = RadioBridge.getRadioFeatures()
            _state.update {
                it.copy(isLoading = false, channels = channels, features = features,
                        statusMessage = "Loaded ${channels.size} channels from file.")
            }
        } else {
            _state.update { it.copy(isLoading = false, errorMessage = RadioBridge.getLastError()) }
        }
    }

    /**
     * Saving does not set isLoading and reports the result through statusMessage only.
     */
    fun saveImageFile(path: String) = viewModelScope.launch(Dispatchers.IO) {
        // Touches no other state, so a save can run while isLoading is set by another operation.
        val ok = RadioBridge.saveImage(path)
        _state.update {
            it.copy(statusMessage = if (ok) "Saved to $path" else "Save failed: ${RadioBridge.getLastError()}")
        }
    }

    // ── Misc ──────────────────────────────────────────────────────────────────

    fun clearError() = _state.update { it.copy(errorMessage = null) }
    /**
     * Clearing to null lets the next event be seen even if it equals the last one.
     */
    fun clearEvent() { _events.value = null }
}
