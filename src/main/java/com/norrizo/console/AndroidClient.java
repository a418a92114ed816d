/*
 * Keeps a cached ClientRegistration parsed from the client's INI settings file and answers the
 * Console's registration, status, runtime and service-card requests from it as JSON. A single
 * background thread rereads the file every 5 seconds once start is called, and close stops it.
 * Readers take the volatile field once, so each answer comes from one parsed registration.
 * transfer writes new registration values into the same file, then rereads it so the cache shows
 * them at once.
 */
package com.norrizo.console;

import android.app.ActivityManager;
import android.content.Context;

import com.zaldara.broadcaster.client.StartActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Console's view of the iTScreen client in the same app: its settings file, process, version
 * and runtime figures. The registration is reread by a background sampler every 5 seconds.
 */
final class AndroidClient {
    /**
     * The client's QSettings file (INI form) in the app's files dir.
     */
    static final String SETTINGS = "itscreen.ini";
    /**
     * Used both to find the client's foreground process by name and to look up its installed
     * version.
     */
    static final String PACKAGE = "com.zaldara.broadcaster.client";
    final Context context;
    /**
     * One thread, so reloads never overlap; the fixed delay counts from the end of one reload to
     * the start of the next.
     */
    private final ScheduledExecutorService sampler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Replaced whole by the sampler and by transfer; a file that fails to parse keeps the last one.
     */
    private volatile ClientRegistration current = new ClientRegistration("");

    /**
     * Nothing is read here; until start runs, answers come from the registration parsed from empty
     * text.
     */
    AndroidClient(Context context) { this.context = context; }

    /**
     * The same path is read here, rewritten by transfer and reread by RemoteAccess's tunnel
     * thread.
     */
    static File settings(Context context) { return new File(context.getFilesDir(), SETTINGS); }

    /**
     * A missing settings file reads as an empty one.
     */
    static ClientRegistration read(Context context) throws IOException {
        File file = settings(context);
        // Parse errors from ClientRegistration, such as the IllegalArgumentException for an
        // unknown escape, reach the caller.
        return new ClientRegistration(file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "");
    }

    /**
     * Zero initial delay, so the first read runs at once on the sampler thread.
     */
    void start() { sampler.scheduleWithFixedDelay(this::reload, 0, 5, TimeUnit.SECONDS); }
    void close() { sampler.shutdownNow(); }

    private void reload() {
        // Catches both I/O and parse failures, so a half-edited or malformed file leaves the
        // previous registration in place.
        try { current = read(context); } catch (Exception keepLast) {}
    }

    JSONObject registration() throws Exception {
        // One read of the volatile field, so all four values come from the same parse even if the
        // sampler swaps it meanwhile; the password is never part of the answer.
        ClientRegistration registration = current;
        return ConsoleService.obj("ok", true, "registered", registration.registered, "logged", registration.logged,
                "server", registration.server, "device_name", registration.user);
    }

    /**
     * The client runs when its process is in the foreground, the rule of MaintainService's
     * appsChecker.
     */
    boolean running() {
        List<ActivityManager.RunningAppProcessInfo> processes = context.getSystemService(ActivityManager.class).getRunningAppProcesses();
        // getRunningAppProcesses can return null, which is treated as no process.
        if (processes != null) for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only a foreground process whose name equals the package counts; a background or
            // service-only process reads as not running.
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && PACKAGE.equals(process.processName)) return true;
        }
        return false;
    }

    JSONObject status() throws Exception {
        ClientRegistration registration = current;
        // The getPackageInfo lookup in version throws if the package is absent, and that exception
        // reaches the caller.
        return ConsoleService.obj("ok", true, "installed", true, "running", running(), "version", version(),
                "registered", registration.registered, "logged", registration.logged);
    }

    JSONObject runtime() throws Exception {
        // Each of the three values is turned into a JSONObject; a value it cannot take throws
        // JSONException.
        return ConsoleService.obj("ok", true, "health", new JSONObject(StartActivity.getRuntimeHealth()),
                "metrics", new JSONObject(StartActivity.getSystemMetrics()),
                "update", new JSONObject(StartActivity.getUpdateStatus()));
    }

    String version() throws Exception { return context.getPackageManager().getPackageInfo(PACKAGE, 0).versionName; }

    JSONObject service() throws Exception {
        ClientRegistration registration = current;
        // Example: registered true and logged false give "Registered"; registered false gives "Not
        // registered" whatever logged holds.
        String status = !registration.registered ? "Not registered" : registration.logged ? "Registered, logged in" : "Registered";
        JSONArray details = new JSONArray()
                .put(AndroidPlatform.row("Version", version()))
                .put(AndroidPlatform.row("Server", registration.server))
                .put(AndroidPlatform.row("Device name", registration.user))
                .put(AndroidPlatform.row("Registered", registration.registered))
                .put(AndroidPlatform.row("Logged in", registration.logged));
        return ConsoleService.card("itscreen", "iTScreen client", registration.registered, status, details);
    }

    /**
     * Writes the register form into the [registration] section for the client to pick up; the
     * file's other sections and keys stay.
     */
    synchronized JSONObject transfer(JSONObject request) throws Exception {
        // optString gives "" for a missing key, so an absent field and an empty one are refused
        // alike.
        String server = request.optString("server"), deviceName = request.optString("device_name"), password = request.optString("password");
        if (server.isEmpty() || deviceName.isEmpty() || password.isEmpty()) throw new IllegalArgumentException("Server, device name and password are required");
        // Reads the file on this thread rather than trusting the cache, so a registration written
        // since the last sample is still refused; a parse failure keeps the cached value for this
        // check.
        reload();
        if (current.registered) throw new IllegalStateException("The client is already registered");
        File file = settings(context);
        // readAllLines drops \n, \r\n and \r endings, so a CRLF file is written back with \n only.
        List<String> lines = file.exists() ? new ArrayList<>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) : new ArrayList<>();
        // Only a line exactly equal to the header matches; otherwise a new section is appended at
        // the end.
        int section = lines.indexOf("[registration]");
        if (section < 0) { lines.add("[registration]"); section = lines.size() - 1; }
        List<String> replaced = Arrays.asList("server", "device_name", "password", "is_registered");
        // Stops at the next line starting with "["; i advances only when a line is kept, since
        // remove shifts the rest down.
        for (int i = section + 1; i < lines.size() && !lines.get(i).trim().startsWith("["); ) {
            int separator = lines.get(i).indexOf('=');
            // Example: in "[registration]\nis_logged=false" nothing is removed, because is_logged
            // is not a replaced key and stays after the inserted lines.
            if (separator > 0 && replaced.contains(lines.get(i).substring(0, separator).trim())) lines.remove(i); else i++;
        }
        // Inserted straight after the header; is_registered=false leaves the server registration
        // itself to the client.
        lines.addAll(section + 1, Arrays.asList("server=" + quote(server), "device_name=" + quote(deviceName),
                "password=" + quote(password), "is_registered=false"));
        File temporary = new File(file.getPath() + ".tmp");
        // The full text goes to a sibling .tmp file first, and the settings file is replaced only
        // once that write has finished.
        Files.write(temporary.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Reparses the new file so answers show the new values before the next sample.
        current = read(context);
        return ConsoleService.obj("ok", true, "message", "Registration saved. The client registers with the server on its next connection.");
    }

    private static String quote(String value) {
        // Backslashes are escaped first so the added escapes are not doubled; example: pa"ss\word
        // becomes "pa\"ss\\word".
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t") + "\"";
    }
}
