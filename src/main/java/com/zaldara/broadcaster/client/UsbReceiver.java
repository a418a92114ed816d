/*
 * Handles the USB permission result broadcast outside the activity, doing the same read as the
 * receiver inside UsbActivity. On the permission action it calls goAsync and moves to a new
 * thread, matches the vendor 0x1A86, product 0x7523 driver to the granted device, opens port 0,
 * reads up to eight bytes and writes each (id, value) pair as SENSORS_<id> in the Maintain
 * preferences, where UsbActivity.getUsbData reads them. Any other action is ignored. The broadcast
 * is finished only after that thread's work ends.
 */
package com.zaldara.broadcaster.client;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class UsbReceiver extends BroadcastReceiver {
    private PendingIntent attachIntent;
    private PendingIntent permissionIntent;
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private static final String ACTION_USB_ATTACH = "android.hardware.usb.action.USB_DEVICE_ATTACHED";
    private UsbManager manager;
    private UsbSerialPort usbSerialPort;
    private UsbDevice device;

    private static final int defaultStartupDelay = 60*1000;

    private Context context;

    public Context getContext() {
        return context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Overwritten on each broadcast, so getContext returns the context of the most recent one.
        this.context = context;
        Log.i("Service", "**********started************");
        String action = intent.getAction();
        if (ACTION_USB_PERMISSION.equals(action))
        {
            // The read waits up to 10 s, so it runs on its own thread, and the broadcast stays
            // open until it ends.
            PendingResult pending = goAsync();
            new Thread(() -> {
                // Inside the lambda, this is the UsbReceiver instance, so reads started by
                // broadcasts to the same instance run one at a time.
                synchronized (this)
                {
                    byte DATA[] = new byte[8];
                    int count = 0;
                    Arrays.fill(DATA, (byte) 0);
                    int TIMEOUT = 10000;
                    // The manager is looked up on each broadcast from the context passed in, since
                    // this class has no lifecycle of its own to set it up.
                    manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                    UsbSerialProber.getDefaultProber().findAllDrivers(manager);
                    List<UsbSerialDriver> probeTable = UsbSerialProber.getDefaultProber().findAllDrivers(manager);
                    UsbSerialDriver driver = null;
                    // Picks the driver of the granted device. Only port 0 of that driver is used below.
                    for (UsbSerialDriver usd : probeTable) {
                        UsbDevice udv = usd.getDevice();
                        if (udv.getVendorId() == 0x1A86 && udv.getProductId() == 0x7523 && udv.equals(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE))) {
                            driver = usd;
                            break;
                        }
                    }
                    if (driver != null) {
                        device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        usbSerialPort = driver.getPorts().get(0); // deafult port
                        // With the grant extra false, nothing is read and nothing is logged.
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                        {
                            if (device != null) {
                                UsbInterface intf = device.getInterface(0);
                                intf.getEndpoint(0);
                                UsbDeviceConnection connection = manager.openDevice(device);
                                try {
                                    usbSerialPort.open(connection);
                                    // 9600 baud, 8 data bits, 1 stop bit, parity 0, which this
                                    // library takes as no parity.
                                    usbSerialPort.setParameters(9600, 8, 1, 0);
                                    // A single read that waits up to 10 s. Only the pairs that it
                                    // fills are written to preferences.
                                    count = usbSerialPort.read(DATA, TIMEOUT);
                                } catch (ArrayIndexOutOfBoundsException ex) {
                                    ex.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    // The connection is closed on every path, including when open
                                    // or setParameters throws.
                                    if (connection != null) connection.close();
                                }
                                SharedPreferences pref = context.getSharedPreferences("Maintain", Context.MODE_MULTI_PROCESS);
                                SharedPreferences.Editor ed = pref.edit();
                                StringBuffer strData = new StringBuffer();
                                // Example: 4 bytes {3, 25, 7, 40} give count / 2 = 2 pairs,
                                // SENSORS_3=25 and SENSORS_7=40. If the read threw, count stays 0
                                // and nothing is put.
                                for (int i = 0; i < count / 2; i++) {
                                    strData.append(DATA[i * 2]);
                                    strData.append("-" + DATA[i*2+1] + "-");
                                    ed.putInt("SENSORS_" + DATA[i*2], DATA[i*2+1]);
                                }
                                Log.d("StartActivity", "data read = " + strData.toString());
                                ed.commit();
                            }
                        }

                    } else {
                        // Reached whenever no driver matches the device named in the broadcast,
                        // whatever the grant extra says.
                        Log.d("StartActivity", "UsbReceiver: permission denied for device ");
                    }
                }
                // Ends the broadcast held open by goAsync, once the read and commit are done.
                pending.finish();
            }).start();
        }
    }
}
