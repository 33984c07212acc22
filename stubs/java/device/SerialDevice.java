/*
 * Stand-in for the device plugged in at the far end of a USB-serial cable: the stand-in cable
 * (com.hoho.android.usbserial.driver) hands it what the app sends and hands back its answer.
 * The host (a test, the start example) plugs a device into a cable by the cable's device name.
 */
package device;

import android.hardware.usb.UsbDevice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public interface SerialDevice {

    Map<String, SerialDevice> PLUGGED = new ConcurrentHashMap<>();

    /** Takes the bytes that came down the cable; returns the bytes the device sends back. */
    byte[] receive(byte[] data);

    static void plug(UsbDevice cable, SerialDevice device) {
        PLUGGED.put(cable.getDeviceName(), device);
    }

    /** The device at the far end of cable, or null when none is plugged in. */
    static SerialDevice at(UsbDevice cable) {
        return PLUGGED.get(cable.getDeviceName());
    }
}
