/*
 * Builds the JSON reports a console shows for this device: a health summary, an OS details card,
 * thermal readings and display information. A single background thread starts sampling at
 * construction and keeps sampling until close() is called. Each run reads CPU counters and the
 * load average through a root shell. It publishes the result in the volatile fields cpu and
 * sampledAt, which health() reads from other threads. health() includes those CPU values only
 * while the last good sample is under 15 seconds old. The other report methods query Android
 * system services afresh on each call and hold no state.
 */
package com.norrizo.console;

import android.app.ActivityManager;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.StatFs;
import android.os.SystemClock;
import android.view.Display;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AndroidPlatform {
    final Context context;
    /**
     * With one thread and a fixed delay, the next run starts 5 seconds after the previous one
     * finishes, so runs never overlap.
     */
    private final ScheduledExecutorService sampler =
            Executors.newSingleThreadScheduledExecutor();
    /**
     * Replaced as a whole on each run and never changed in place, so a reader sees either the old
     * snapshot or the new one. It is empty until the first good sample and after any failure.
     */
    private volatile JSONObject cpu = new JSONObject();
    /**
     * Holds the elapsedRealtime of the last good sample; 0 means there is no usable sample.
     */
    private volatile long sampledAt;
    /**
     * Holds the CPU counters from the previous run, used as the baseline for the usage delta. Only
     * the sampler thread reads or writes it.
     */
    private CpuSample previous;

    AndroidPlatform(Context context) {
        this.context = context;
        // Samples /proc/stat and the load average through a root shell every 5 seconds.
        sampler.scheduleWithFixedDelay(() -> {
            try {
                // The output is expected to be the aggregate "cpu" line from /proc/stat followed
                // by the /proc/loadavg line. Missing lines make the array indexing below throw,
                // and the catch handles that.
                String[] lines = AndroidSettings.command(
                        "su", "0", "sh", "-c", "head -1 /proc/stat; cat /proc/loadavg").split("\\n");
                CpuSample sample = new CpuSample(lines[0]);
                // The first three fields of /proc/loadavg are the 1-, 5- and 15-minute averages.
                String[] loadParts = lines[1].trim().split("\\s+");
                JSONArray load = new JSONArray();
                for (int i = 0; i < 3; i++) {
                    double value = Double.parseDouble(loadParts[i]);
                    // A NaN, infinite or negative value throws, so the catch clears all state
                    // instead of publishing a partial result.
                    if (!Double.isFinite(value) || value < 0) throw new IllegalArgumentException();
                    load.put(value);
                }
                // A null usage is published as JSON null rather than leaving the key out.
                Object usage = sample.usage(previous);
                // The baseline moves forward only after usage has been computed against the old
                // one.
                previous = sample;
                cpu = ConsoleService.obj("cpu_usage_percent", usage == null ? JSONObject.NULL : usage,
                        "load_average", load);
                sampledAt = SystemClock.elapsedRealtime();
            } catch (Exception error) {
                // Any failure, such as a failed su call, short output or a parse error, drops the
                // baseline. The next good run then starts fresh, and health() reports CPU usage as
                // unsupported.
                previous = null; cpu = new JSONObject(); sampledAt = 0;
            }
        }, 0, 5, TimeUnit.SECONDS);
    }

    /**
     * shutdownNow cancels the periodic task and interrupts a run that is in progress. No sampling
     * happens after this call.
     */
    void close() { sampler.shutdownNow(); }
    /**
     * Formats the time in the JVM default zone as ISO-8601 with an offset, such as "+02:00", or
     * "Z" for UTC. A new formatter is built on each call because SimpleDateFormat is not
     * thread-safe.
     */
    static String timestamp(long epochMilliseconds) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT).format(new Date(epochMilliseconds));
    }
    /**
     * Builds the {label, value} pair used in every "details" list.
     */
    static JSONObject row(String label, Object value) throws JSONException {
        return ConsoleService.obj("label", label, "value", value);
    }
    /**
     * The memory figures come from ActivityManager, and the disk figures describe the partition
     * holding the app's files directory. The current elapsed time is read once, so last_boot_at
     * (epoch milliseconds) and uptime_human agree; for example, 185000 ms gives "3 min". CPU
     * values pass only when the last sample is under 15000 ms old, so up to two missed 5-second
     * runs are tolerated. used_percent is rounded to one decimal: total 64e9 and available 16e9
     * give 750/10 = 75.0.
     */
    JSONObject health(JSONObject identity) throws Exception {
        StatFs fs = new StatFs(context.getFilesDir().getPath());
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        context.getSystemService(ActivityManager.class).getMemoryInfo(memory);
        long elapsed = SystemClock.elapsedRealtime();
        return ConsoleService.obj("ok", true, "identity", identity,
                "generated_at", timestamp(System.currentTimeMillis()),
                "last_boot_at", System.currentTimeMillis() - elapsed,
                "uptime_human", elapsed / 60000 + " min",
                "cpu_usage_supported", sampledAt > 0,
                "cpu_count", Runtime.getRuntime().availableProcessors(),
                "cpu_usage_percent", SystemClock.elapsedRealtime() - sampledAt < 15000
                        ? cpu.opt("cpu_usage_percent") : JSONObject.NULL,
                "load_average", SystemClock.elapsedRealtime() - sampledAt < 15000
                        ? cpu.opt("load_average") : JSONObject.NULL,
                "disk", ConsoleService.obj("used_percent",
                        Math.round((fs.getTotalBytes() - fs.getAvailableBytes()) * 1000.0 / fs.getTotalBytes()) / 10.0,
                        "total_bytes", fs.getTotalBytes(), "available_bytes", fs.getAvailableBytes()),
                "memory", ConsoleService.obj("total_bytes", memory.totalMem,
                        "available_bytes", memory.availMem, "low_memory", memory.lowMemory),
                "storage", ConsoleService.obj("supported", false),
                "temperatures", temperatures());
    }

    /**
     * Produces one entry per reading from the thermal sysfs tree. A null reading becomes JSON null
     * with the label "Not available"; otherwise it is formatted to one decimal, so 41.27 gives
     * "41.3 C".
     */
    JSONArray temperatures() throws Exception {
        JSONArray output = new JSONArray();
        for (ThermalSensors.Reading reading : ThermalSensors.read(new File("/sys/class/thermal"))) {
            output.put(ConsoleService.obj("name", reading.name,
                    "value_c", reading.celsius == null ? JSONObject.NULL : reading.celsius,
                    "label", reading.celsius == null ? "Not available" :
                            String.format(Locale.ROOT, "%.1f C", reading.celsius)));
        }
        return output;
    }

    /**
     * The card always reports itself as installed, configured and active. Only the row values
     * vary, and they are read at call time.
     */
    JSONObject osCard() throws Exception {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        context.getSystemService(ActivityManager.class).getMemoryInfo(memory);
        StatFs data = new StatFs(context.getFilesDir().getPath());
        JSONArray details = new JSONArray()
                .put(row("OS", "Android " + Build.VERSION.RELEASE))
                .put(row("SDK", Build.VERSION.SDK_INT))
                .put(row("Security patch", Build.VERSION.SECURITY_PATCH))
                .put(row("Manufacturer", Build.MANUFACTURER))
                .put(row("Model", Build.MODEL))
                .put(row("Board", Build.BOARD))
                .put(row("Hardware", Build.HARDWARE))
                .put(row("Architecture", String.join(", ", Build.SUPPORTED_ABIS)))
                .put(row("Build", Build.DISPLAY))
                .put(row("Build fingerprint", Build.FINGERPRINT))
                .put(row("Kernel", System.getProperty("os.version")))
                .put(row("CPU cores", Runtime.getRuntime().availableProcessors()))
                .put(row("Total memory", mib(memory.totalMem)))
                .put(row("Available memory", mib(memory.availMem)))
                .put(row("Data partition size", mib(data.getTotalBytes())))
                .put(row("Data partition available", mib(data.getAvailableBytes())))
                .put(row("Time zone", TimeZone.getDefault().getID()))
                .put(row("Current time (Edge)", timestamp(System.currentTimeMillis())));
        return ConsoleService.obj("id", "environment", "title", "Android OS",
                "installed", true, "configured", true, "active", true, "state", "active",
                "status_text", "Available", "details", details);
    }

    /**
     * Integer division rounds down: 3,000,000,000 bytes gives "2861 MiB".
     */
    static String mib(long value) { return (value / (1024 * 1024)) + " MiB"; }

    JSONObject display() throws Exception {
        JSONArray connectors = new JSONArray();
        JSONArray details = new JSONArray();
        Display primary = null;
        Display[] displays = context.getSystemService(DisplayManager.class).getDisplays();
        for (Display display : displays) {
            // The first display is taken as primary, then replaced by the default display when it
            // appears. The default display is therefore preferred, with the first listed display
            // as the fallback.
            if (primary == null || display.getDisplayId() == Display.DEFAULT_DISPLAY) primary = display;
            Display.Mode current = display.getMode();
            JSONArray modes = new JSONArray();
            for (Display.Mode mode : display.getSupportedModes()) {
                // The refresh rate is concatenated as a raw float here, for example "1920x1080 @
                // 60.0 Hz", while refresh_rate below is formatted to two decimals.
                modes.put(mode.getPhysicalWidth() + "x" + mode.getPhysicalHeight() +
                        " @ " + mode.getRefreshRate() + " Hz");
            }
            // "Active" only when the display state is STATE_ON; any other state reports
            // "Connected".
            connectors.put(ConsoleService.obj("connector", "Display " + display.getDisplayId(),
                    "interface", "Android DisplayManager", "connected", true,
                    "status", display.getState() == Display.STATE_ON ? "Active" : "Connected",
                    "monitor_name", display.getName(),
                    "current_resolution", current.getPhysicalWidth() + "x" + current.getPhysicalHeight(),
                    "refresh_rate", String.format(Locale.ROOT, "%.2f Hz", current.getRefreshRate()),
                    "modes", modes));
        }
        // With no displays, details stays empty. The rotation row multiplies the 0–3 rotation
        // constant by 90, so a value of 1 gives "90°".
        if (primary != null) {
            Display.Mode mode = primary.getMode();
            details.put(row("Monitor", primary.getName()))
                    .put(row("Current resolution", mode.getPhysicalWidth() + "x" + mode.getPhysicalHeight()))
                    .put(row("Refresh", String.format(Locale.ROOT, "%.2f Hz", mode.getRefreshRate())))
                    .put(row("Rotation", primary.getRotation() * 90 + "°"))
                    .put(row("Power state", primary.getState() == Display.STATE_ON ? "On" :
                            primary.getState() == Display.STATE_OFF ? "Off" : "Unknown"));
        }
        // When primary is null, the card reports active false, state "unknown" and an empty
        // connector.
        return ConsoleService.obj("id", "display", "title", "Display",
                "installed", true, "configured", true, "active", primary != null,
                "state", primary == null ? "unknown" : "active",
                "status_text", primary == null ? "No displays detected" : "Connected",
                "details", details, "connectors", connectors,
                "display_status", ConsoleService.obj("connected", primary != null,
                        "connector", primary == null ? "" : "Display " + primary.getDisplayId()),
                "capabilities", ConsoleService.obj("desktop_mode", false, "pulse_audio", false));
    }
}
