package com.zaldara.broadcaster.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import java.net.URL;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

/** The client's background work: the alive worker, the USB sensor repeat, and the update host it trusts. */
@RunWith(RobolectricTestRunner.class)
public class ClientBackgroundTest {
    /** The sensor board: after each grant, its bulk IN endpoint answers once with a frame of four (id, value) pairs. */
    @Implements(UsbDeviceConnection.class)
    public static class SensorBoard extends ShadowUsbDeviceConnection {
        static boolean framePending, readOnMainThread;
        static int closes;

        @Implementation protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            byte[] frame = {3, 25, 7, -4, 0, 0, 0, 0};
            if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) return length;
            synchronized (SensorBoard.class) {
                readOnMainThread |= Looper.myLooper() == Looper.getMainLooper();
                if (!framePending) return -1;
                framePending = false;
            }
            System.arraycopy(frame, 0, buffer, 0, Math.min(length, frame.length));
            return Math.min(length, frame.length);
        }

        @Implementation protected void close() { synchronized (SensorBoard.class) { closes++; } }
    }

    /** The system's permission prompt, answered "allow": the permission intent comes back granted. */
    @Implements(UsbManager.class)
    public static class GrantingUsbManager extends ShadowUsbManager {
        static int requests;

        @Implementation protected void requestPermission(UsbDevice device, PendingIntent intent) throws Exception {
            requests++;
            SensorBoard.framePending = true;
            intent.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                    .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        }
    }

    @Test public void aliveWorkerRestartsTheClientWhenItsProcessIsGone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(StartActivity.class).create();
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(new ArrayList<>());
        StartActivity.startWorker();
        Intent started = null;
        for (int i = 0; i < 100 && started == null; i++, Thread.sleep(50)) started = shadowOf(app).getNextStartedActivity();
        StartActivity.stopWorker();
        assertNotNull(started);
        assertEquals(StartActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Config(shadows = {SensorBoard.class, GrantingUsbManager.class})
    @Test public void readsTheSensorBoardAndAsksAgainEveryMinute() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 32, 0);
        UsbEndpoint in = new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 32, 0);
        UsbInterface serial = new UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_VENDOR_SPEC, 1, 2);
        serial.setEndpoints(new Parcelable[]{out, in});
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{serial});
        UsbDevice board = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1A86, 0x7523, 0xff, 0, 0, "QinHeng", "CH340", "2.54",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(board, true);
        GrantingUsbManager.requests = 0;
        Robolectric.buildActivity(UsbActivity.class).create();
        ClientBridgeTest.idle(0);
        assertEquals(1, GrantingUsbManager.requests);
        awaitFrame(app);
        assertEquals(25, UsbActivity.getUsbData(3));
        assertEquals(0, UsbActivity.getUsbData(3));
        assertEquals(-4, UsbActivity.getUsbData(7));
        ClientBridgeTest.idle(60_000);
        assertEquals(2, GrantingUsbManager.requests);
        awaitFrame(app);
        assertEquals(25, UsbActivity.getUsbData(3));
        ClientBridgeTest.idle(60_000);
        assertEquals(3, GrantingUsbManager.requests);
        awaitFrame(app);
        assertFalse(SensorBoard.readOnMainThread);
        assertTrue(SensorBoard.closes > 0);
    }

    static void awaitFrame(Application app) throws InterruptedException {
        for (int i = 0; i < 500 && app.getSharedPreferences("Maintain", 0).getInt("SENSORS_3", 0) == 0; i++) Thread.sleep(10);
    }

    @Test public void trustsTheDefaultUpdateHost() throws Exception {
        assertTrue(GitApkUpdate.trustedUrl(new URL(MaintainService.defaultUpdateHost + MaintainService.updateInfoRequest)));
        assertFalse(GitApkUpdate.trustedUrl(new URL("http://git.vendor.example/owner/app-downloads/raw/branch/main/edge-client/android/a.apk")));
        assertFalse(GitApkUpdate.trustedUrl(new URL("https://git.vendor.example/owner/other/raw/branch/main/edge-client/android/a.apk")));
        assertFalse(GitApkUpdate.trustedUrl(new URL(MaintainService.defaultUpdateHost + "a.apk?x=1")));
    }
}
