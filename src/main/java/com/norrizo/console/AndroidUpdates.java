/*
 * Checks a fixed HTTPS release feed in the background and reports update status for the console.
 * check() starts at most one fetch thread at a time and returns at once. That thread stores its
 * outcome in the volatile fields manifest, error and checked, then clears checking. state()
 * reports that progress, and release() compares an installed build number with the last accepted
 * manifest.
 */
package com.norrizo.console;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

final class AndroidUpdates {
    /**
     * Set under check()'s lock and cleared by the fetch thread when it finishes.
     */
    volatile boolean checking;
    /**
     * Epoch seconds of the last finished attempt, whether it succeeded or failed; 0 before any
     * attempt.
     */
    volatile long checked;
    /**
     * Holds the last accepted manifest. A later failed fetch leaves it unchanged.
     */
    volatile JSONObject manifest = new JSONObject();
    volatile String error = "";
    /**
     * True when the app's package name matches the fixed name the feed is also checked against.
     */
    final boolean embedded;

    AndroidUpdates(Context context) {
        embedded = "com.zaldara.broadcaster.client".equals(context.getPackageName());
    }

    /**
     * synchronized so that two concurrent callers cannot both see checking as false and start two
     * fetches. The reply says checking true whether or not a new fetch started.
     */
    synchronized JSONObject check() throws Exception {
        if (!checking) {
            checking = true;
            new Thread(() -> {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(
                            "https://releases.example/edge-client/android/latest.json")
                            .openConnection();
                    connection.setConnectTimeout(8_000); connection.setReadTimeout(8_000);
                    // Redirects are not followed, so any 3xx reply fails the 200 check.
                    connection.setInstanceFollowRedirects(false);
                    try {
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException();
                        try (InputStream input = connection.getInputStream();
                                ByteArrayOutputStream body = new ByteArrayOutputStream()) {
                            byte[] chunk = new byte[4096]; int read;
                            while ((read = input.read(chunk)) != -1) {
                                // A body over 64 KiB aborts the fetch as an error.
                                if (body.size() + read > 64 * 1024) throw new IOException();
                                body.write(chunk, 0, read);
                            }
                            JSONObject value = new JSONObject(body.toString("UTF-8"));
                            // A missing build_number reads as 0 and is rejected along with a wrong
                            // package name.
                            if (!"com.zaldara.broadcaster.client".equals(value.optString("package_name"))
                                    || value.optInt("build_number") < 1) throw new IOException();
                            manifest = value; error = "";
                        }
                    } finally { connection.disconnect(); }
                } catch (Exception publicError) {
                    // Only the exception's simple class name is exposed, for example
                    // "SocketTimeoutException".
                    error = "Android release feed unavailable (" + publicError.getClass().getSimpleName() + ")";
                } finally {
                    // Runs on success and on failure, so checking is always cleared and checked
                    // always advances.
                    checked = System.currentTimeMillis() / 1000L;
                    checking = false;
                }
            }, "android-release-check").start();
        }
        return ConsoleService.obj("ok", true, "checking", true);
    }

    JSONObject state() throws Exception {
        return ConsoleService.obj("supported", true, "checking", checking, "checked_at", checked,
                "busy", false, "error", error);
    }

    /**
     * Only the "itscreen" stage reads the manifest; other stages get an empty latest and
     * "not_checked". With a manifest build of 42, an installed build of 41 gives
     * "update_available", 42 gives "latest" and 43 gives "ahead". can_install is always false.
     */
    JSONObject release(String stage, String current, long build) throws Exception {
        String latest = stage.equals("itscreen") ? manifest.optString("version") : "";
        // The reason depends on the stage first, then on whether the app is the embedded package.
        String reason = stage.equals("itscreen") ? "APK installation is owned by the EVAx10 Android updater. Use Updates in the application."
                : embedded ? "Console is included in EVAx10. Updating the client also updates Console."
                : "Android Console has no published APK update channel yet. Update this development build through local ADB.";
        String status = latest.isEmpty() ? "not_checked"
                : build == manifest.optLong("build_number") ? "latest"
                : build > manifest.optLong("build_number") ? "ahead" : "update_available";
        return ConsoleService.obj("stage", stage, "installed", true, "current", current,
                "latest", latest, "status", status, "can_install", false, "reason", reason);
    }
}
