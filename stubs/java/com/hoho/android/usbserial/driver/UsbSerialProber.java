// Stand-in for usb-serial-for-android's UsbSerialProber (not served): finds the attached CH34x
// devices (vendor 0x1A86, product 0x7523) and reads them by bulk transfer. The chip's own
// line-setting registers belong to the device and are not rebuilt: the settings are kept.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UsbSerialProber {
    public static UsbSerialProber getDefaultProber() { return new UsbSerialProber(); }

    public List<UsbSerialDriver> findAllDrivers(UsbManager manager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : manager.getDeviceList().values())
            if (device.getVendorId() == 0x1A86 && device.getProductId() == 0x7523) drivers.add(new Ch34xDriver(device));
        return drivers;
    }

    static final class Ch34xDriver implements UsbSerialDriver {
        private final UsbDevice device;
        private final List<UsbSerialPort> ports;

        Ch34xDriver(UsbDevice device) {
            this.device = device;
            this.ports = Collections.singletonList(new Ch34xPort(device));
        }

        @Override public UsbDevice getDevice() { return device; }
        @Override public List<UsbSerialPort> getPorts() { return ports; }
    }

    static final class Ch34xPort implements UsbSerialPort {
        private final UsbDevice device;
        private UsbDeviceConnection connection;
        private UsbEndpoint in;
        int baudRate, dataBits, stopBits, parity;

        Ch34xPort(UsbDevice device) { this.device = device; }

        @Override public void open(UsbDeviceConnection connection) throws IOException {
            if (connection == null) throw new IOException("No connection to the device");
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface intf = device.getInterface(i);
                for (int j = 0; j < intf.getEndpointCount(); j++) {
                    UsbEndpoint endpoint = intf.getEndpoint(j);
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        if (!connection.claimInterface(intf, true)) throw new IOException("Cannot claim the interface");
                        this.connection = connection;
                        this.in = endpoint;
                        return;
                    }
                }
            }
            throw new IOException("No bulk IN endpoint");
        }

        @Override public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            if (connection == null) throw new IOException("Port not open");
            // The values are only stored and never sent to the chip, unlike the library's driver,
            // which writes the line settings to the device.
            this.baudRate = baudRate; this.dataBits = dataBits; this.stopBits = stopBits; this.parity = parity;
        }

        @Override public int read(byte[] dest, int timeoutMillis) throws IOException {
            if (connection == null) throw new IOException("Port not open");
            return Math.max(0, connection.bulkTransfer(in, dest, dest.length, timeoutMillis));
        }
    }
}
