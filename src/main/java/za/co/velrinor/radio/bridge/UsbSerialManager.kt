package za.co.velrinor.radio.bridge

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber

/**
 * USB serial connection manager.
 */
object UsbSerialManager {

    private const val ACTION_USB_PERMISSION = "za.co.velrinor.radio.USB_PERMISSION"
    /**
     * initialize must run before any other call, or this lateinit access throws.
     */
    private lateinit var appContext: Context

    private var port: UsbSerialPort? = null
    private var connection: UsbDeviceConnection? = null

    fun initialize(context: Context) {
        appContext = context.applicationContext
    }

    /** Get all USB serial devices that have a known driver. */
    fun getAvailableDrivers(): List<UsbSerialDriver> {
        val manager = appContext.getSystemService(Context.USB_SERVICE) as UsbManager
        return UsbSerialProber.getDefaultProber().findAllDrivers(manager)
    }

    /** Request permission for a USB device. */
    fun requestPermission(device: UsbDevice, onGranted: () -> Unit, onDenied: () -> Unit) {
        val manager = appContext.getSystemService(Context.USB_SERVICE) as UsbManager

        // When permission is already held, onGranted runs synchronously and no receiver is
        // registered.
        if (manager.hasPermission(device)) {
            onGranted()
            return
        }

        // Register a one-shot receiver for permission result
        val permissionIntent = PendingIntent.getBroadcast(
            appContext, 0,
            Intent(ACTION_USB_PERMISSION).setPackage(appContext.packageName),
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
                PendingIntent.FLAG_MUTABLE else 0
        )

        val filter = IntentFilter(ACTION_USB_PERMISSION)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                // Unregistering first keeps each receiver one-shot; every permission request
                // registers a fresh one.
                appContext.unregisterReceiver(this)
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    onGranted()
                } else {
                    onDenied()
                }
            }
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            appContext.registerReceiver(receiver, filter)
        }

        // The receiver is registered before asking, so the result broadcast cannot arrive unheard.
        manager.requestPermission(device, permissionIntent)
    }

    /**
     * Connect to a USB serial device at the given baudrate.
     * Throws if permission was not granted.
     *
     * @param dtr Enable DTR signal
     * @param rts Enable RTS signal
     */
    fun connect(driver: UsbSerialDriver, baudrate: Int, dtr: Boolean = true, rts: Boolean = true) {
        val manager = appContext.getSystemService(Context.USB_SERVICE) as UsbManager
        val conn = manager.openDevice(driver.device)
            ?: throw IllegalStateException("USB permission not granted for ${driver.device.deviceName}")

        // Only the first port of the driver is used.
        val serialPort = driver.ports[0]
        try {
            serialPort.open(conn)
            // Line settings are fixed at 8 data bits, one stop bit, no parity.
            serialPort.setParameters(baudrate, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
            serialPort.dtr = dtr
            serialPort.rts = rts
        } catch (e: Exception) {
            // A port or setting that fails releases the device again before the error goes on.
            try { serialPort.close() } catch (_: Exception) {}
            conn.close()
            throw e
        }

        // Stored only after open and configuration succeed.
        connection = conn
        port = serialPort
    }

    /** Disconnect current device. */
    fun disconnect() {
        try {
            // Each close is caught separately, so a failing port close still lets the connection
            // close and the fields clear.
            port?.close()
        } catch (_: Exception) {}
        try {
            connection?.close()
        } catch (_: Exception) {}
        port = null
        connection = null
    }

    /** Whether a device is currently connected. */
    val isConnected: Boolean get() = port != null

    /** Write raw bytes to the serial port. */
    fun write(data: ByteArray): Int {
        val p = port ?: throw IllegalStateException("Not connected")
        p.write(data, 2000)
        // Reports data.size, not a count confirmed by the port.
        return data.size
    }

    /** Read raw bytes from the serial port with timeout. */
    fun read(size: Int, timeoutMs: Int): ByteArray {
        val p = port ?: throw IllegalStateException("Not connected")
        val buffer = ByteArray(size)
        val len = p.read(buffer, timeoutMs)
        // A read may return fewer bytes than asked: size 64 with 10 arriving yields a 10-byte
        // array.
        return if (len == size) buffer else buffer.copyOf(len)
    }

    /** Drain any pending bytes from the input buffer. */
    fun flushInput() {
        val p = port ?: return
        val drain = ByteArray(256)
        while (true) {
            val n = try {
                // Each read waits at most 10 ms; draining stops on the first empty read or any
                // exception.
                p.read(drain, 10)
            } catch (_: Exception) {
                break
            }
            if (n <= 0) break
        }
    }

    /** Set DTR signal state. */
    fun setDTR(state: Boolean) {
        // Signal setters do nothing and getters report false while disconnected.
        port?.dtr = state
    }

    /** Set RTS signal state. */
    fun setRTS(state: Boolean) {
        port?.rts = state
    }

    /** Get current DTR signal state. */
    fun getDTR(): Boolean = port?.dtr ?: false

    /** Get current RTS signal state. */
    fun getRTS(): Boolean = port?.rts ?: false

    /** Change baudrate on the open port. */
    fun setBaudrate(baudrate: Int) {
        port?.setParameters(baudrate, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
    }
}
