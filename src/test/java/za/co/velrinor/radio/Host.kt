/*
 * plugCable builds a UsbDevice, may join a SerialDevice to it, and registers it with Robolectric's
 * UsbManager, where the stub prober finds it by vendor and product id. bf888Radio builds the
 * memory image such a radio answers from. settleAfterTest and await both idle the main looper,
 * because work the app posts there runs only when a test idles it.
 */
package za.co.velrinor.radio

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import device.Bf888Radio
import device.SerialDevice
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's part, for the tests and the start example: plugs stand-in cables, with or without a
 * radio at the far end, into Robolectric's UsbManager, and waits for the app's background work.
 */
object Host {

    /**
     * Counts cables over the whole run and is never reset, so each cable gets its own name,
     * product name and serial: the third is /dev/bus/usb/001/003, "USB-Serial Cable 3", SN3.
     */
    private var cables = 0

    /** A Prolific PL2303 cable unless other ids are given; permission held or not. */
    fun plugCable(
        radio: SerialDevice?,
        permission: Boolean = true,
        vendorId: Int = 0x067B,
        productId: Int = 0x2303,
    ): UsbDevice {
        cables++
        val cable = UsbDevice.Builder(
            "/dev/bus/usb/001/%03d".format(cables), vendorId, productId, 0, 0, 0, "Prolific",
            "USB-Serial Cable $cables", "1.0", arrayOf(), "SN$cables",
            false, false, false, false, false,
        ).build(IUsbSerialReader.Default())
        // A null radio leaves nothing joined to the cable, which the tests use for a radio that
        // never answers.
        radio?.let { SerialDevice.plug(cable, it) }
        val usbManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)
        shadowOf(usbManager).addOrUpdateUsbDevice(cable, permission)
        return cable
    }

    /** A BF-888 radio holding simplex channels 1, 2, … on these frequencies. */
    fun bf888Radio(vararg freqsHz: Long): Bf888Radio {
        val memory = ByteArray(Bf888Radio.MEMORY_SIZE) { 0xFF.toByte() }
        freqsHz.forEachIndexed { index, hz ->
            val at = 0x10 * (index + 1)
            // Frequencies are little-endian BCD in units of 10 Hz, receive then transmit.
            var tens = hz / 10
            // Four BCD byte pairs: 446,006,250 Hz is 44,600,625 tens, stored lowest pair first as
            // 0x25, 0x06, 0x60, 0x44, and the same four again for transmit.
            for (i in 0 until 4) {
                val pair = (tens % 100).toInt()
                memory[at + i] = ((pair / 10 shl 4) or (pair % 10)).toByte()
                memory[at + 4 + i] = memory[at + i]
                tens /= 100
            }
            memory[at + 12] = 0xEF.toByte() // not skipped in scans
        }
        return Bf888Radio(memory)
    }

    /**
     * A rule that runs what is left on the main looper once a test and its other rules are over,
     * before Robolectric drops it. Compose's AndroidUiDispatcher lives as long as the JVM and
     * posts nothing more once a callback it posted was dropped, so a later test's screen would
     * stop showing the app's state.
     */
    fun settleAfterTest() = object : ExternalResource() {
        override fun after() = shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper until value gives non-null, for at most 30 s. */
    fun <T> await(value: () -> T?): T {
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            // Idling first lets posted work update what value reads, and the sleep gives
            // background threads time between checks.
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
