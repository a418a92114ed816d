package com.zaldara.broadcaster.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.media.AudioManager;
import android.os.Looper;
import android.view.WindowManager;

import com.norrizo.console.ConsoleService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The client through StartActivity's static bridge and MaintainService's messages. */
@RunWith(RobolectricTestRunner.class)
public class ClientBridgeTest {
    static final File PROPS = new File(System.getenv("ANDROID_PROPS"));
    static final File COMMANDS = new File(PROPS.getParentFile(), "android-commands.log");
    Application app;
    ServiceController<MaintainService> service;
    ActivityController<StartActivity> controller;
    StartActivity activity;

    @Before public void reset() {
        PROPS.delete(); COMMANDS.delete();
        app = RuntimeEnvironment.getApplication();
    }

    /** Starts the app as the launcher does: the activity starts and binds MaintainService. */
    void launch() {
        service = Robolectric.buildService(MaintainService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MaintainService.class),
                service.get().onBind(new Intent(app, MaintainService.class)));
        controller = Robolectric.buildActivity(StartActivity.class).setup();
        activity = controller.get();
        idle(0);
    }

    static void idle(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) actions.add(intent.getAction());
        shadowOf(app).clearBroadcastIntents();
        return actions;
    }

    static String commands() throws Exception {
        return COMMANDS.exists() ? new String(Files.readAllBytes(COMMANDS.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test public void launchStartsBindsAndAppliesTheWindow() throws Exception {
        launch();
        assertTrue(StartActivity.isServiceRunning());
        assertEquals(0, StartActivity.getUpdateMode());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        List<String> started = new ArrayList<>();
        for (int i = 0; i < 100 && started.size() < 2; i++, Thread.sleep(50)) {
            started.clear();
            for (Intent intent : shadowOf(app).getAllStartedServices()) started.add(intent.getComponent().getClassName());
        }
        assertTrue(started.contains(MaintainService.class.getName()));
        assertTrue(started.contains(ConsoleService.class.getName()));
        activity.onWindowFocusChanged(true);
        WindowManager.LayoutParams window = activity.getWindow().getAttributes();
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        StartActivity.setClientFullscreen(false);
        idle(0);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        StartActivity.setBrightness(150);
        idle(0);
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0f);
        StartActivity.setBrightness(-5);
        idle(0);
        assertEquals(0f, activity.getWindow().getAttributes().screenBrightness, 0f);
        controller.stop();
        assertEquals(List.of(), shadowOf(app).getBoundServiceConnections());
    }

    @Test public void asksForEachPermissionOnce() {
        ShadowEnvironment.addExternalDir("storage");
        Robolectric.buildActivity(StartActivity.class).create();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(StartActivity.class).create();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, app.getSharedPreferences("StartActivity", 0).getInt(MaintainService.ACTION_OVERLAY_PERMISSION, 0));
    }

    @Test public void bootStartsMaintainServiceUnlessDisabled() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(0);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MaintainService.class.getName(), started.getComponent().getClassName());
        assertEquals("Autostart", started.getStringExtra(MaintainService.LAUNCHER_TAG));
        assertTrue(Autostart.setEnabled(app, false));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(0);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test public void keepsTheClientRunningUntilItQuits() {
        launch();
        StartActivity.setStartDelay(2000);
        assertEquals(2000, StartActivity.getStartDelay());
        shadowOf(app.getSystemService(android.app.ActivityManager.class)).setProcesses(new ArrayList<>());
        service.startCommand(0, 1);
        idle(1999);
        assertNull(shadowOf(app).getNextStartedActivity());
        idle(1);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), started.getComponent().getClassName());
        assertNotNull(started.getParcelableExtra(MaintainService.MESSENGER_TAG));
        idle(65_000);
        assertEquals(StartActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        StartActivity.quitApp();
        idle(50_000);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test public void answersUpdateRequests() throws Exception {
        Robolectric.buildActivity(StartActivity.class);
        StartActivity.setUpdateFlagsIgnore(1);
        launch();
        int[][] modes = {{1, 1}, {2, 2}, {0, 0}, {5, 2}};
        for (int[] mode : modes) {
            StartActivity.setUpdateMode(mode[0]);
            idle(0);
            assertEquals(mode[1], StartActivity.getUpdateMode());
            assertEquals(mode[1], app.getSharedPreferences("Maintain", 0).getInt(MaintainService.UPDATE_MODE_TAG, -1));
        }
        StartActivity.setUpdateFlagsIgnore(1);
        idle(0);
        assertEquals(1, StartActivity.getUpdateFlagsIgnore());
        StartActivity.setUpdateFlagsIgnore(0);
        idle(0);
        assertEquals(0, StartActivity.getUpdateFlagsIgnore());
        StartActivity.checkUpdate();
        assertTrue(StartActivity.isCheckingUpdate());
        idle(0);
        assertFalse(StartActivity.isCheckingUpdate());
        StartActivity.getUpdateStatus();
        idle(0);
        JSONObject status = new JSONObject(StartActivity.getUpdateStatus());
        assertTrue(status.has("phase"));
        assertTrue(status.getBoolean("enabled"));
        assertFalse(StartActivity.isUpdateAvaliable());
        app.getSharedPreferences("Maintain", 0).edit().putInt(MaintainService.UPDATE_VERSION_CODE, 2).commit();
        assertTrue(StartActivity.isUpdateAvaliable());
    }

    @Test public void drivesTheWatchdogOnYfBoardsAndGpio() throws Exception {
        assertEquals(1, Gpio.setGpio2Value(1));
        assertEquals(1, Watchdog.feed());
        Files.write(PROPS.toPath(), "ro.product.product.model=YF-023D\n".getBytes(StandardCharsets.UTF_8));
        launch();
        assertEquals("YF-023D", StartActivity.getProductModel());
        assertTrue(StartActivity.isModelYF023D());
        broadcasts();
        StartActivity.startWatchdog();
        idle(0);
        assertEquals(1, StartActivity.getWatchdog());
        assertEquals(List.of("com.android.yf_watchdog_on", "com.android.yf_watchdog_feed", "com.android.yf_watchdog_feed_time"), broadcasts());
        StartActivity.stopWatchdog();
        idle(0);
        assertEquals(0, StartActivity.getWatchdog());
        assertEquals(List.of("com.android.yf_watchdog_feed", "com.android.yf_watchdog_off"), broadcasts());
        new Gpio(activity);
        new Watchdog(activity);
        assertEquals(0, Gpio.setGpio3Value(1));
        Intent gpio = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.android.yf_set_gpio", gpio.getAction());
        assertEquals("gpio3", gpio.getStringExtra("gpio"));
        assertEquals(1, gpio.getIntExtra("value", -1));
        broadcasts();
        assertEquals(0, Watchdog.feedTime(30));
        assertEquals(30, shadowOf(app).getBroadcastIntents().get(0).getIntExtra("time", 0));
    }

    @Test public void leavesTheWatchdogAloneElsewhere() {
        launch();
        assertFalse(StartActivity.isModelYF023D());
        broadcasts();
        StartActivity.startWatchdog();
        idle(0);
        assertEquals(List.of(), broadcasts());
    }

    @Test public void schedulesPowerAndReboots() throws Exception {
        launch();
        broadcasts();
        Calendar on = new GregorianCalendar(2027, Calendar.MARCH, 4, 7, 30), off = new GregorianCalendar(2027, Calendar.MARCH, 4, 22, 15);
        StartActivity.setTimePowerOnOff(on.getTimeInMillis(), off.getTimeInMillis());
        Intent timer = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.android.yf_set_timer_swtich", timer.getAction());
        assertArrayEquals(new int[]{2027, 3, 4, 7, 30}, timer.getIntArrayExtra("timeon"));
        assertArrayEquals(new int[]{2027, 3, 4, 22, 15}, timer.getIntArrayExtra("timeoff"));
        assertTrue(timer.getBooleanExtra("enable", false));
        StartActivity.reboot();
        StartActivity.shutdown();
        assertEquals("reboot \nreboot -p\n", commands());
    }

    @Test public void setsVolumeMetricsAndUpdateHost() throws Exception {
        launch();
        AudioManager audio = app.getSystemService(AudioManager.class);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        StartActivity.setVolume(50);
        assertEquals((int) (max * 0.5f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        StartActivity.setVolume(150);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        StartActivity.getSystemMetrics();
        idle(1000);
        Thread.sleep(200);
        JSONObject metrics = new JSONObject(StartActivity.getSystemMetrics());
        assertTrue(metrics.has("cpu"));
        assertTrue(metrics.getDouble("cpu") >= 0 && metrics.getDouble("cpu") <= 100);
        StartActivity.setUpdateHost("https://updates.example/");
        assertEquals("https://updates.example/", StartActivity.getUpdateHost());
    }

    @Test public void migratesTheStandaloneConsoleOnlyFromTheSameSigner() throws Exception {
        app.getSharedPreferences("console", 0).edit().putString("password", "kept-secret").commit();
        Signature signer = new Signature("0102030405");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{signer};
        PackageInfo standalone = new PackageInfo();
        standalone.packageName = "com.norrizo.console";
        Signature[] other = {new Signature("0a0b0c")};
        shadowOf(app.getPackageManager()).installPackage(standalone);
        for (Signature[] signatures : new Signature[][]{other, {signer}}) {
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.norrizo.console").signatures = signatures;
            shadowOf(app).clearStartedServices();
            Robolectric.buildService(MaintainService.class).create();
            for (int i = 0; i < 100 && shadowOf(app).peekNextStartedService() == null; i++) Thread.sleep(50);
            assertEquals(ConsoleService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
            assertEquals(signatures == other ? "" : "pm disable-user --user 0 com.norrizo.console\n", commands());
        }
        assertEquals("kept-secret", app.getSharedPreferences("console", 0).getString("password", null));
    }
}
