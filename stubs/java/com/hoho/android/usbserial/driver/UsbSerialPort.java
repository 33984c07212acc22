/*
 * Stand-in for usb-serial-for-android's UsbSerialPort (the library is not served here): one
 * serial port of a cable, with the members that the app calls.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {

    int DATABITS_8 = 8;
    int STOPBITS_1 = 1;
    int PARITY_NONE = 0;

    void open(UsbDeviceConnection connection) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    boolean getDTR() throws IOException;

    void setDTR(boolean value) throws IOException;

    boolean getRTS() throws IOException;

    void setRTS(boolean value) throws IOException;

    /** Sends src to the device at the cable's far end. */
    void write(byte[] src, int timeout) throws IOException;

    /** Fills dest with what the device sent within timeout milliseconds; 0 when nothing came. */
    int read(byte[] dest, int timeout) throws IOException;

    void close() throws IOException;
}
