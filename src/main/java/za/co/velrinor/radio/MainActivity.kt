/*
 * Shows the Compose radio UI around one shared RadioViewModel and has it rescan USB serial devices
 * when the activity resumes or receives a USB-attached intent.
 */
package za.co.velrinor.radio

import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import za.co.velrinor.radio.ui.RadioApp
import za.co.velrinor.radio.ui.theme.RadioTheme

class MainActivity : ComponentActivity() {

    /**
     * Scoped to the activity by viewModels(), so device and channel state survive configuration
     * changes such as rotation.
     */
    private val viewModel: RadioViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            RadioTheme {
                RadioApp(viewModel)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        viewModel.refreshDevices()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only attach events trigger a rescan; any other new intent is ignored.
        if (intent.action == UsbManager.ACTION_USB_DEVICE_ATTACHED) {
            viewModel.refreshDevices()
        }
    }
}
