// Stand-in for usb-serial-for-android's UsbSerialPort (not served): one port of a serial device.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {
    void open(UsbDeviceConnection connection) throws IOException;
    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;
    int read(byte[] dest, int timeoutMillis) throws IOException;
}
