/*
 * Reads sensor bytes from a USB serial adapter and keeps them in the "Maintain" shared preferences
 * for the static getUsbData to hand out. onCreate asks permission for each attached vendor 0x1A86
 * device, registers mUsbReceiver for the result on a background HandlerThread, schedules usbRead
 * to repeat that request every 60 s, and starts MaintainService. onStart then finishes the
 * activity at once. Each permission broadcast for a matching adapter opens its first port at 9600
 * baud, does one read and stores the bytes as SENSORS_<id> entries. The static mInstance and those
 * preferences are the state that the receiver and getUsbData share.
 */
package com.zaldara.broadcaster.client;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Messenger;
import android.util.Log;
import android.view.KeyEvent;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.qtproject.qt5.android.bindings.QtActivity;

public class UsbActivity extends QtActivity
{
    public static final String TAG = "UsbActivity";
    /**
     * Set by the constructor to the most recently constructed activity. The receiver and
     * getUsbData reach the preferences through it, so getUsbData needs an instance to have been
     * constructed first.
     */
    private static UsbActivity mInstance = null;
    private android.os.Messenger mService = null;
    private AtomicBoolean updateAvaliable = new AtomicBoolean(false);
    private AtomicBoolean checkingUpdate = new AtomicBoolean(false);
    /**
     * Delay in milliseconds, 60 s, before usbRead first runs and between each of its later runs.
     */
    private long UPDATE_TIME_INTERVAL = 60000;



    private PendingIntent attachIntent;
    private PendingIntent permissionIntent;
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private static final String ACTION_USB_ATTACH = "android.hardware.usb.action.USB_DEVICE_ATTACHED";
    private Handler br;
    private HandlerThread usbThread;
    private UsbManager manager;
    private UsbSerialPort usbSerialPort;
    private UsbDevice device;
    MaintainService myService;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get a permission if USB device is found
        manager = (UsbManager) getApplicationContext().getSystemService(Context.USB_SERVICE);
        // The permission result comes back as this broadcast, addressed to this package: it is
        // handled by mUsbReceiver, which is registered for it just below, and by UsbReceiver once
        // this activity is gone. The read waits up to 10 s, so mUsbReceiver runs on its own thread.
        permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(
                ACTION_USB_PERMISSION).setPackage(getPackageName()), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        usbThread = new HandlerThread(TAG);
        usbThread.start();
        registerReceiver(mUsbReceiver, filter, null, new Handler(usbThread.getLooper()));

        attachIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_ATTACH), 0);
        filter = new IntentFilter(ACTION_USB_ATTACH);
        // This registration has no handler, so attach broadcasts arrive on the main thread, but
        // onReceive acts only on the permission action.
        registerReceiver(mUsbReceiver, filter);

        // Only the vendor id is checked here. The product id 0x7523 is matched later in
        // mUsbReceiver against the probed drivers.
        HashMap<String, UsbDevice> devices = manager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = devices.values().iterator();
        while (deviceIterator.hasNext())
        {
            UsbDevice device = deviceIterator.next();
            if(device.getVendorId() == 0x1A86) {
                manager.requestPermission(device, permissionIntent);
            }
        }
        // usbHandler was created in the constructor on the main looper, so usbRead runs on the
        // main thread, first after 60 s.
        usbHandler.postDelayed(usbRead, UPDATE_TIME_INTERVAL);

        serv_intent = new Intent(this, MaintainService.class);
        startService(serv_intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is reported as unhandled without reaching the superclass, so QtActivity's own back
        // handling is skipped for it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Do not show this activity, just read USB data and finish
        finish();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Removes both registrations of mUsbReceiver. quitSafely then lets messages that are
        // already due run before the read thread's looper stops.
        unregisterReceiver(mUsbReceiver);
        usbThread.quitSafely();
        super.onDestroy();
    }

    Intent serv_intent;
    ServiceConnection sConn;
    Intent intent;
    boolean bound = false;

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action))
            {
                synchronized (this)
                {
                    // Eight bytes hold four (id, value) pairs. Only the pairs that the read fills
                    // are stored.
                    byte DATA[] = new byte[8];
                    int count = 0;
                    Arrays.fill(DATA, (byte) 0);
                    int TIMEOUT = 10000;
                    UsbSerialProber.getDefaultProber().findAllDrivers(manager);
                    List<UsbSerialDriver> probeTable = UsbSerialProber.getDefaultProber().findAllDrivers(manager);
                    UsbSerialDriver driver = null;
                    // A driver is chosen only when its device has vendor 0x1A86 and product 0x7523
                    // and equals the device in this broadcast. Otherwise driver stays null and the
                    // else branch logs the denial message.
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
                        // When permission was refused, nothing is opened, stored or logged.
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                        {
                            if (device != null) {
                                UsbInterface intf = device.getInterface(0);
                                intf.getEndpoint(0);
                                UsbDeviceConnection connection = manager.openDevice(device);
                                try {
                                    usbSerialPort.open(connection);
                                    // 9600 baud, 8 data bits, 1 stop bit and parity 0, which is no
                                    // parity in this library's constants.
                                    usbSerialPort.setParameters(9600, 8, 1, 0);
                                    // One read that waits up to TIMEOUT (10 s). On an exception
                                    // the stack trace is logged and nothing is stored below.
                                    count = usbSerialPort.read(DATA, TIMEOUT);
                                } catch (ArrayIndexOutOfBoundsException ex) {
                                    ex.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    // The connection is closed whether the read succeeded or
                                    // threw.
                                    if (connection != null) connection.close();
                                }
                                SharedPreferences pref = mInstance.getSharedPreferences("Maintain", Context.MODE_MULTI_PROCESS);
                                SharedPreferences.Editor ed = pref.edit();
                                StringBuffer strData = new StringBuffer();
                                // count / 2 pairs are stored and an odd last byte is dropped. For
                                // example, a read of 5 bytes {3, 40, 7, -2, 9} stores SENSORS_3=40
                                // and SENSORS_7=-2, ignores the 9, and logs "3-40-7--2-".
                                for (int i = 0; i < count / 2; i++) {
                                    strData.append(DATA[i * 2]);
                                    strData.append("-" + DATA[i*2+1] + "-");
                                    // Both bytes are signed, so an id byte of 0x81 gives the key
                                    // SENSORS_-127, and values range from -128 to 127. If one read
                                    // repeats an id, the later pair's value is the one kept.
                                    ed.putInt("SENSORS_" + DATA[i*2], DATA[i*2+1]);
                                }
                                Log.d(TAG, "data read = " + strData.toString());
                                // commit writes synchronously on the read thread. When count is 0,
                                // the editor is committed with no changes.
                                ed.commit();
                            }
                        }

                    } else {
                        {
                            // Reached inside the permission branch when no probed driver matched
                            // the broadcast's device. The denial message is logged in that case.
                            if (ACTION_USB_ATTACH.equals(action)) {
                                Log.d(TAG, "device attach");
                            }
                            Log.d(TAG, "UsbReceiver: permission denied for device ");
                        }
                    }
                }
            }
        }
    };

    /**
     * Asks again for permission on every vendor 0x1A86 device, then reposts itself. Each grant
     * triggers a fresh read in mUsbReceiver, or in UsbReceiver once this activity is gone.
     */
    private Runnable usbRead = new Runnable()
    {
        @Override
        public void run() {
            Log.d(TAG," check usb permission if device found");
            HashMap<String, UsbDevice> devices = manager.getDeviceList();
            Iterator<UsbDevice> deviceIterator = devices.values().iterator();
            while (deviceIterator.hasNext())
            {
                UsbDevice device = deviceIterator.next();
                if(device.getVendorId() == 0x1A86) {
                    manager.requestPermission(device, permissionIntent);
                }
            }
            usbHandler.postDelayed(usbRead, UPDATE_TIME_INTERVAL);
        }
    };

    private Handler usbHandler;
    /**
     * The activity is constructed on the main thread, so the no-argument Handler binds usbHandler
     * to the main looper.
     */
    public UsbActivity() {
        mInstance = this;
        usbHandler = new Handler();
    }

    /**
     * Returns the stored value for SENSORS_<idVal>, or 0 if there is none, and resets it to 0, so
     * each reading is returned once. For example, after a read stored SENSORS_3=40, getUsbData(3)
     * returns 40 and the next call returns 0 until another read stores that id again.
     */
    public static int getUsbData(int idVal)
    {
        SharedPreferences pref = mInstance.getSharedPreferences("Maintain", Context.MODE_MULTI_PROCESS);
        int data = pref.getInt("SENSORS_" + idVal, 0);
        SharedPreferences.Editor ed = pref.edit();
        ed.putInt("SENSORS_" + idVal, 0);
        ed.commit();
        return data;
    }
}
