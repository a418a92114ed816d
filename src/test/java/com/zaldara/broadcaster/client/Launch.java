package com.zaldara.broadcaster.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.norrizo.console.ConsoleService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The start: runs the app with Robolectric as its Android host, `mvn -q test -Dtest=Launch
 * -Dlaunch.seconds=600`. It does Android's part only: launches StartActivity, creates each service
 * that the app starts and delivers its start command, answers bindService with MaintainService's
 * binder, builds each activity that the app starts, and runs the main looper in real time. Like a
 * device, it has a Wi-Fi scan list (empty), this machine's disk and memory figures, and Ed25519
 * keys that JSch can use (Robolectric's Conscrypt off).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class Launch {
    @Test public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("sdcard"); // the device's shared storage, which StartActivity's permission check reads
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(new ArrayList<>());
        File files = app.getFilesDir();
        ShadowStatFs.registerStats(files, (int) (files.getTotalSpace() / 4096), (int) (files.getUsableSpace() / 4096),
                (int) (files.getUsableSpace() / 4096));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
            String[] field = line.split("\\s+");
            if (field[0].equals("MemTotal:")) memory.totalMem = Long.parseLong(field[1]) * 1024;
            if (field[0].equals("MemAvailable:")) memory.availMem = Long.parseLong(field[1]) * 1024;
        }
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        ServiceController<MaintainService> maintain = Robolectric.buildService(MaintainService.class).create();
        ServiceController<ConsoleService> console = null;
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MaintainService.class),
                maintain.get().onBind(new Intent(app, MaintainService.class)));
        Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        long end = System.currentTimeMillis() + Long.getLong("launch.seconds", 600) * 1000;
        int startId = 0;
        while (System.currentTimeMillis() < end) {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                String name = intent.getComponent().getClassName();
                if (name.equals(MaintainService.class.getName())) maintain.withIntent(intent).startCommand(0, ++startId);
                else if (name.equals(ConsoleService.class.getName())) {
                    if (console == null) {
                        console = Robolectric.buildService(ConsoleService.class, intent).create();
                        System.out.println("EVAx10 Console: http://127.0.0.1:18080/ (user norrizo)");
                        System.out.println("Files dir: " + app.getFilesDir());
                    }
                    console.withIntent(intent).startCommand(0, ++startId);
                }
            }
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
                if (name.equals(StartActivity.class.getName()) || name.equals(UsbActivity.class.getName()))
                    Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
                else System.out.println("Started outside the app: " + intent);
            }
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        if (console != null) console.destroy();
        maintain.destroy();
    }
}
