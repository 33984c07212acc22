/*
 * Stand-in for usb-serial-for-android's UsbSerialProber (the library is not served here): finds
 * the cables whose USB-serial chip it knows, each with one port that carries bytes to and from
 * the device plugged in at the cable's far end (device.SerialDevice).
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import device.SerialDevice;

public class UsbSerialProber {

    /** Vendor and product ids of the known chips, the same as res/xml/device_filter.xml. */
    private static final int[][] CHIPS = {
            {0x067B, 0x2303}, // Prolific PL2303
            {0x0403, 0x6001}, // FTDI FT232R
            {0x10C4, 0xEA60}, // Silicon Labs CP2102
            {0x1A86, 0x7523}, // WCH CH340
    };

    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int[] chip : CHIPS) {
                if (device.getVendorId() == chip[0] && device.getProductId() == chip[1]) {
                    drivers.add(new CableDriver(device));
                }
            }
        }
        return drivers;
    }

    private static class CableDriver implements UsbSerialDriver {
        private final UsbDevice device;
        private final List<UsbSerialPort> ports;

        CableDriver(UsbDevice device) {
            this.device = device;
            this.ports = Collections.singletonList(new CablePort(device));
        }

        @Override
        public UsbDevice getDevice() {
            return device;
        }

        @Override
        public List<UsbSerialPort> getPorts() {
            return ports;
        }
    }

    private static class CablePort implements UsbSerialPort {
        /** Names of the cables whose port is open: one connection at a time holds a cable. */
        private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

        private final UsbDevice device;
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();
        private boolean open, dtr, rts;

        CablePort(UsbDevice device) {
            this.device = device;
        }

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (connection == null) throw new IOException("No connection");
            if (open) throw new IOException("Already open");
            if (!HELD.add(device.getDeviceName())) throw new IOException("Device busy");
            open = true;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            checkOpen();
            // Only the baud rate is checked and nothing is applied: data bits, stop bits and
            // parity are ignored, where the library sets them on the chip.
            if (baudRate <= 0) throw new IllegalArgumentException("Invalid baud rate: " + baudRate);
        }

        /**
         * DTR and RTS are only remembered, even on a closed port, where the library sends them to
         * the chip.
         */
        @Override
        public boolean getDTR() {
            return dtr;
        }

        @Override
        public void setDTR(boolean value) {
            dtr = value;
        }

        @Override
        public boolean getRTS() {
            return rts;
        }

        @Override
        public void setRTS(boolean value) {
            rts = value;
        }

        /**
         * The timeout is ignored: the answer lands in the buffer at once, and with no device the
         * bytes vanish without error.
         */
        @Override
        public void write(byte[] src, int timeout) throws IOException {
            checkOpen();
            SerialDevice far = SerialDevice.at(device);
            if (far == null) return; // nothing at the far end hears it
            byte[] answer = far.receive(src);
            synchronized (received) {
                received.write(answer, 0, answer.length);
                received.notifyAll();
            }
        }

        @Override
        public int read(byte[] dest, int timeout) throws IOException {
            checkOpen();
            synchronized (received) {
                long end = System.currentTimeMillis() + timeout;
                long left = timeout;
                // A timeout of 0 returns at once with what is buffered, where the library's read
                // waits without limit.
                while (received.size() == 0 && left > 0) {
                    try {
                        received.wait(left);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                    left = end - System.currentTimeMillis();
                }
                byte[] all = received.toByteArray();
                int n = Math.min(all.length, dest.length);
                System.arraycopy(all, 0, dest, 0, n);
                received.reset();
                received.write(all, n, all.length - n);
                return n;
            }
        }

        @Override
        public void close() throws IOException {
            checkOpen();
            open = false;
            HELD.remove(device.getDeviceName());
            synchronized (received) {
                received.reset();
            }
        }

        private void checkOpen() throws IOException {
            if (!open) throw new IOException("Port not open");
        }
    }
}
