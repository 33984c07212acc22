/*
 * Holds one immutable snapshot of the radio screen: USB devices, the chosen cable and model,
 * features, loaded channel memories, and progress and message fields.
 */
package za.co.velrinor.radio

import com.hoho.android.usbserial.driver.UsbSerialDriver
import za.co.velrinor.radio.bridge.ChannelMemory
import za.co.velrinor.radio.bridge.RadioFeatures
import za.co.velrinor.radio.bridge.RadioModel

/**
 * Defaults describe the idle start: nothing detected or selected, no error, and the engine not yet
 * ready.
 */
data class RadioUiState(
    val availableDevices: List<UsbSerialDriver> = emptyList(),
    val selectedDevice: UsbSerialDriver? = null,
    val radioModels: List<RadioModel> = emptyList(),
    val selectedModel: RadioModel? = null,
    val features: RadioFeatures? = null,
    val channels: List<ChannelMemory> = emptyList(),
    val isLoading: Boolean = false,
    val progress: Float = 0f,
    val statusMessage: String = "Plug in your programming cable to get started.",
    val errorMessage: String? = null,
    val engineReady: Boolean = false,
)
