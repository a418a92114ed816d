package com.norrizo.console;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.xmlpull.v1.XmlPullParser;

public final class ConsoleBootstrap {
    public static void start(Context context) {
        // startForegroundService needs API 26, so older devices get neither migration nor the
        // service.
        if (Build.VERSION.SDK_INT < 26) return;
        var app = context.getApplicationContext();
        new Thread(() -> {
            // The file lock stops concurrent starts from migrating at once; it is released before
            // the service starts.
            try (var file = new RandomAccessFile(new File(app.getFilesDir(), "console-bootstrap.lock"), "rw");
                 var lock = file.getChannel().lock()) {
                migrate(app);
            } catch (Exception error) {
                // Migration failures log only the exception class, and the service still starts.
                Log.w("EvaxConsole", "Standalone migration unavailable: " + error.getClass().getSimpleName());
            }
            try {
                app.startForegroundService(new Intent(app, ConsoleService.class));
            } catch (RuntimeException error) {
                Log.e("EvaxConsole", "Console startup failed", error);
            }
        }, "console-bootstrap").start();
    }

    // Copies settings and keys from the standalone console app (via root) and then disables it.
    private static void migrate(Context app) throws Exception {
        if (!app.getPackageName().equals("com.zaldara.broadcaster.client")) return;
        // Migrates only into this package, and only from an app signed with the same key.
        if (app.getPackageManager().checkSignatures(app.getPackageName(), "com.norrizo.console") != PackageManager.SIGNATURE_MATCH) return;
        // A saved password marks migration as done, so the prefs and key files are copied only
        // once.
        if (!app.getSharedPreferences("console", Context.MODE_PRIVATE).contains("password")) {
            String prefs = readLegacy("shared_prefs/console.xml");
            var parser = Xml.newPullParser();
            parser.setInput(new StringReader(prefs));
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG && "string".equals(parser.getName())
                        && "password".equals(parser.getAttributeValue(null, "name"))
                        && !app.getSharedPreferences("console", Context.MODE_PRIVATE).edit()
                        .putString("password", parser.nextText()).commit()) {
                    throw new IOException("Cannot save Console settings");
                }
            }
            for (String name : new String[]{"remote_ed25519", "remote_ed25519.pub", "known_hosts"}) {
                File target = new File(app.getFilesDir(), name);
                if (!target.exists()) {
                    // Existing files are never overwritten.
                    Files.write(target.toPath(), readLegacy("files/" + name).getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        // Runs on every start, even when migration was already done.
        AndroidSettings.command("su", "0", "pm", "disable-user", "--user", "0", "com.norrizo.console");
    }

    private static String readLegacy(String path) throws Exception {
        return AndroidSettings.command("su", "0", "cat",
                "/data/user/0/com.norrizo.console/" + path);
    }
}
