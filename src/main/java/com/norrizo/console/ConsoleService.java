/*
 * Runs a foreground Android service that hosts a small HTTP/1.1 server on the loopback address at
 * port 18080, serving a fixed set of web console files and a JSON API. A listener thread accepts
 * sockets and hands each to a bounded worker pool. On a worker, serve parses one request, checks
 * its session cookie against the in-memory sessions map, and dispatches by path to the settings,
 * platform, client, updates and remote helpers built in onCreate. Login and password change
 * compare PBKDF2 hashes kept in the "console" shared preferences, and a failure counter shared by
 * all workers throttles logins. Every connection gets at most one response and is then closed.
 */
package com.norrizo.console;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsoleService extends Service {
    /**
     * Two core threads grow to four only once the 16-slot queue is full. Beyond that, execute
     * throws RejectedExecutionException and the listener closes the socket unanswered.
     */
    private final ExecutorService workers = new ThreadPoolExecutor(2, 4, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(16));
    /**
     * Maps session id to expiry in epoch seconds. Workers read it without locking, and expired
     * entries are only pruned on a successful login.
     */
    private final Map<String, Long> sessions = new ConcurrentHashMap<>();
    /**
     * Volatile because it is assigned on the listener thread but closed from onDestroy on the main
     * thread.
     */
    private volatile ServerSocket listener;
    private AndroidPlatform platform;
    private AndroidSettings settings;
    private AndroidClient client;
    private AndroidUpdates updates;
    private RemoteAccess remote;
    /**
     * Epoch seconds before which logins get 429. This field and failures are touched only inside
     * the synchronized login block.
     */
    private long retryAfter = 0;
    private int failures = 0;

    /**
     * 24 random bytes encode to exactly 32 URL-safe Base64 characters with no padding. That
     * alphabet has no ':', so a salt made here survives the split in hash. The same string serves
     * as both salt and session id.
     */
    static String random() {
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    // A salted PBKDF2 hash, "pbkdf2:salt:key"; the salt is taken from saved when it is such a hash.
    static String hash(String password, String saved) {
        // Reusing the stored salt makes hash(candidate, stored) reproduce the stored string
        // exactly when the candidate is right, which is how callers compare passwords.
        String salt = saved != null && saved.startsWith("pbkdf2:") ? saved.split(":")[1] : random();
        try {
            // The salt's UTF-8 characters are used as the salt bytes rather than its
            // Base64-decoded value. The key uses 10000 iterations and 256 bits.
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(password.toCharArray(), bytes(salt), 10000, 256)).getEncoded();
            return "pbkdf2:" + salt + ":" + Base64.encodeToString(key, Base64.NO_WRAP);
        } catch (GeneralSecurityException exception) { throw new IllegalStateException("Password could not be hashed"); }
    }

    // The stored password hash; the default password, or a plain one left by an older Console, is hashed first.
    static String password(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("console", MODE_PRIVATE);
        String saved = preferences.getString("password", null);
        if (saved == null || !saved.startsWith("pbkdf2:")) {
            saved = hash(saved == null ? "norrizo" : saved, null);
            // commit writes synchronously, so the hashed form is saved before returning and later
            // calls find the prefix and return it unchanged.
            preferences.edit().putString("password", saved).commit();
        }
        return saved;
    }

    @Override public void onCreate() {
        super.onCreate();
        // Called only for its side effect, so any stored value is converted to a hash before the
        // first request can arrive.
        password(this);
        settings = new AndroidSettings(this);
        updates = new AndroidUpdates(this);
        platform = new AndroidPlatform(this);
        client = new AndroidClient(this);
        client.start();
        remote = new RemoteAccess(this);
        // All helpers are assigned before the listener thread starts, so Thread.start guarantees
        // workers see them non-null.
        remote.start();
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("console", "EVAx10 Console", NotificationManager.IMPORTANCE_LOW));
        // The notification id happens to equal the port number; the two are unrelated in the code.
        startForeground(18080, new Notification.Builder(this, "console").setContentTitle("EVAx10 Console").setContentText("Local diagnostics agent").setSmallIcon(android.R.drawable.stat_notify_sync).build());
        new Thread(() -> {
            try {
                listener = new ServerSocket(18080, 8, InetAddress.getByName("127.0.0.1"));
                // If onDestroy ran while listener was still null, it could not close the socket,
                // so it is closed here and the loop below never runs.
                if (workers.isShutdown()) listener.close();
                while (!listener.isClosed()) {
                    // Once onDestroy closes the listener, accept throws, which reaches the catch
                    // and calls stopSelf.
                    Socket socket = listener.accept();
                    try { workers.execute(() -> serve(socket)); }
                    catch (RejectedExecutionException ignored) { socket.close(); }
                }
            } catch (IOException exception) { Log.e("NorrizoConsole", "Listener stopped", exception); stopSelf(); }
        }, "console-listener").start();
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) { return START_STICKY; }
    @Override public IBinder onBind(Intent intent) { return null; }
    @Override public void onDestroy() {
        if (platform != null) platform.close();
        if (client != null) client.close();
        if (remote != null) remote.close();
        // shutdownNow interrupts running workers; closing the listener next unblocks a pending
        // accept.
        workers.shutdownNow();
        try { if (listener != null) listener.close(); } catch (IOException ignored) {}
        sessions.clear();
        super.onDestroy();
    }

    /**
     * Takes alternating key and value pairs: obj("ok", true) gives {"ok":true}. An odd count
     * throws ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
     */
    static JSONObject obj(Object... values) throws JSONException {
        JSONObject result = new JSONObject();
        for (int i = 0; i < values.length; i += 2) result.put((String) values[i], values[i + 1]);
        return result;
    }
    static byte[] bytes(String value) { return value.getBytes(StandardCharsets.UTF_8); }
    /**
     * Reads one byte at a time with no buffering, so bytes after the blank header line stay in the
     * stream for the body read in serve. CR bytes are dropped. End of stream returns what was
     * read, possibly empty.
     */
    static String line(InputStream stream) throws IOException {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        int next;
        while ((next = stream.read()) != -1 && next != '\n') {
            // Checked before writing, so the 4097th kept byte throws.
            if (value.size() >= 4096) throw new IOException("Line too long");
            if (next != '\r') value.write(next);
        }
        return value.toString("UTF-8");
    }

    void serve(Socket socket) {
        try (Socket ignored = socket) {
            // A client that stalls for 5 seconds gets a SocketTimeoutException, which the final
            // catch logs before the socket closes with no reply.
            socket.setSoTimeout(5000);
            InputStream input = socket.getInputStream();
            // Needs exactly three space-separated parts, such as "GET /api/status HTTP/1.1";
            // anything else closes the socket silently.
            String[] parts = line(input).split(" ");
            if (parts.length != 3) return;
            // The query string is dropped, so "/api/status?x=1" routes as "/api/status".
            String method = parts[0], path = parts[1].split("\\?", 2)[0];
            Map<String, String> headers = new HashMap<>();
            int headersSize = 0;
            // An empty line ends the headers, and so does end of stream, since line then returns
            // an empty string. headersSize counts characters without line terminators.
            for (String header = line(input); !header.isEmpty(); header = line(input)) {
                headersSize += header.length();
                if (headersSize > 16384) throw new IOException("Headers too large");
                int colon = header.indexOf(':');
                // A colon at index 0 or no colon at all means the line has no header name.
                if (colon < 1) throw new IOException("Invalid header");
                String name = header.substring(0, colon).toLowerCase(Locale.ROOT);
                if (headers.containsKey(name)) throw new IOException("Duplicate header");
                headers.put(name, header.substring(colon + 1).trim());
            }
            // A non-numeric Content-Length throws NumberFormatException and ends the request with
            // no reply.
            int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
            if (length < 0 || length > 8192 || headers.containsKey("transfer-encoding")) {
                reply(socket, 400, "application/json", bytes("{\"ok\":false}"), null); return;
            }
            byte[] body = new byte[length];
            // Blocks until exactly length bytes arrive or the 5-second timeout fires.
            new DataInputStream(input).readFully(body);
            if (!method.equals("GET") && !method.equals("POST")) { reply(socket, 405, "application/json", bytes("{}"), null); return; }
            String sessionId = "";
            // The last matching cookie wins. substring(16) skips the 16 characters of
            // "norrizo_session=".
            for (String item : headers.getOrDefault("cookie", "").split(";"))
                if (item.trim().startsWith("norrizo_session=")) sessionId = item.trim().substring(16);
            long now = System.currentTimeMillis()/1000;
            // A missing cookie looks up "" and gets 0, which is never later than now. An expired
            // entry also fails here even though it stays in the map.
            boolean authenticated = sessions.getOrDefault(sessionId, 0L) > now;
            JSONObject result; int status; String cookie = null;
            if (path.equals("/api/auth/login") && method.equals("POST")) {
                if (!headers.getOrDefault("content-type", "").startsWith("application/json")) { status = 415; result = obj("ok", false); }
                else synchronized (this) {
                    // Malformed JSON throws JSONException, which reaches the outer catch and
                    // closes the socket with no reply.
                    JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                    // Trace: five wrong logins at now=1000 set retryAfter to 1030, and a try at
                    // 1010 gets 429 without hashing. failures resets only on success, so one more
                    // wrong try at 1030 makes it 6 and sets retryAfter to 1060.
                    if (now < retryAfter) { status = 429; result = obj("ok", false, "error", "Try again later"); }
                    else if (!"norrizo".equals(request.optString("username")) || !MessageDigest.isEqual(bytes(password(this)), bytes(hash(request.optString("password"), password(this))))) {
                        // after five failed attempts further logins are refused for 30 seconds
                        status = 401; result = obj("ok", false, "error", "Invalid credentials"); failures++; if (failures >= 5) retryAfter = now + 30;
                    } else {
                        // A successful login is the only place expired sessions are removed.
                        status = 200; failures = 0; sessions.entrySet().removeIf(entry -> entry.getValue() <= now);
                        // If 16 live sessions remain after pruning, all of them are dropped,
                        // logging out every other user.
                        if (sessions.size() >= 16) sessions.clear();
                        // The session lasts 900 seconds from login and is not extended by use; the
                        // cookie's Max-Age matches.
                        sessionId = random(); sessions.put(sessionId, now + 900); cookie = "norrizo_session=" + sessionId + "; HttpOnly; SameSite=Strict; Path=/; Max-Age=900"; result = session(true, now + 900);
                    }
                }
            } else if (path.equals("/api/auth/session") && method.equals("GET")) { status = 200; result = session(authenticated, sessions.getOrDefault(sessionId, 0L)); }
            else if (path.startsWith("/api/")) {
                // Every other /api/ path needs a live session, while the session endpoint above
                // answers either way.
                if (!authenticated) { status = 401; result = obj("ok", false, "error", "Authorization required"); }
                else if (path.equals("/api/auth/logout") && method.equals("POST")) { sessions.remove(sessionId); status = 200; result = obj("ok", true); cookie = "norrizo_session=; HttpOnly; SameSite=Strict; Path=/; Max-Age=0"; }
                else if (method.equals("POST") && Arrays.asList("/api/auth/password/change", "/api/system/timezone", "/api/network/profile/apply", "/api/stages/check").contains(path)) {
                    // The Content-Type is checked by prefix, so "application/json; charset=utf-8"
                    // passes.
                    if (!headers.getOrDefault("content-type", "").startsWith("application/json")) { status = 415; result = obj("ok", false, "error", "JSON required"); }
                    else {
                        try {
                            // A JSONException from a bad body is not an IllegalArgumentException,
                            // so it falls to the 503 branch, which reports its class name.
                            JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                            if (path.equals("/api/auth/password/change")) {
                                String current = request.optString("current_password"), next = request.optString("new_password");
                                if (!MessageDigest.isEqual(bytes(password(this)), bytes(hash(current, password(this))))) throw new IllegalArgumentException("Current password is incorrect");
                                // The new password must be 8 to 128 characters, differ from the
                                // current one and equal confirm_password.
                                if (next.length() < 8 || next.length() > 128 || next.equals(current) || !next.equals(request.optString("confirm_password"))) throw new IllegalArgumentException("New password must match confirmation, differ from current and contain 8 to 128 characters");
                                // hash with null takes a fresh random salt, so each change also
                                // replaces the salt.
                                if (!getSharedPreferences("console", MODE_PRIVATE).edit().putString("password", hash(next, null)).commit()) throw new IllegalStateException("Password could not be saved");
                                // Drops every session, then restores only the caller's with a
                                // fresh 900-second expiry.
                                sessions.clear(); sessions.put(sessionId, now + 900); result = obj("ok", true, "message", "Console password changed successfully");
                            } else result = path.equals("/api/system/timezone") ? settings.setTimezone(request) : path.equals("/api/network/profile/apply") ? settings.connect(request) : updates.check();
                            status = 200;
                        } catch (IllegalArgumentException exception) { status = 400; result = obj("ok", false, "error", exception.getMessage()); }
                        catch (Exception exception) { status = 503; result = obj("ok", false, "error", exception instanceof IllegalStateException ? exception.getMessage() : "Android operation unavailable (" + exception.getClass().getSimpleName() + ")"); }
                    }
                }
                else if (path.equals("/api/itscreen/register") && method.equals("POST")) {
                    // Exceptions from transfer map as follows: IllegalArgumentException to 400,
                    // IllegalStateException to 409, anything else to 503.
                    if (!headers.getOrDefault("content-type", "").startsWith("application/json")) { status = 415; result = obj("ok", false, "error", "JSON required"); }
                    else try { status = 200; result = client.transfer(new JSONObject(new String(body, StandardCharsets.UTF_8))); }
                    catch (IllegalArgumentException exception) { status = 400; result = obj("ok", false, "error", exception.getMessage()); }
                    catch (IllegalStateException exception) { status = 409; result = obj("ok", false, "error", exception.getMessage()); }
                    catch (Exception exception) { status = 503; result = obj("ok", false, "error", "Client settings channel unavailable"); }
                }
                else if (path.equals("/api/actions/reboot") && method.equals("POST")) {
                    try {
                        // Rebooting proceeds only when running id -u under su prints exactly "0".
                        if (!"0".equals(AndroidSettings.command("su", "0", "id", "-u"))) throw new IllegalStateException("Root access is required to reboot Android");
                        // The 3-second sleep in the shell leaves time for this reply to be written
                        // before the device goes down. Output goes to reboot.log in the app files
                        // directory.
                        new ProcessBuilder("su", "0", "sh", "-c", "sleep 3; /system/bin/reboot").redirectErrorStream(true).redirectOutput(new File(getFilesDir(), "reboot.log")).start();
                        // Closes remote access one second later on the main thread, after the
                        // reply has been sent.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> remote.close(), 1000);
                        status = 200; result = obj("ok", true, "message", "Reboot requested. Connection may drop shortly.");
                    } catch (Exception exception) { status = 503; result = obj("ok", false, "error", "Android reboot could not be requested: privileged access unavailable"); }
                }
                else if (!method.equals("GET")) { status = 501; result = obj("ok", false, "error", "This operation is not supported by the Android prototype"); }
                else if (path.equals("/api/status")) { status = 200; result = obj("ok", true, "identity", identity(), "generated_at", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT).format(new Date()), "platform", "android"); }
                else if (path.equals("/api/health/summary")) { status = 200; result = platform.health(identity()); }
                else if (path.equals("/api/system/timezone")) { status = 200; result = settings.timezone(); }
                else if (path.equals("/api/network/summary")) { status = 200; result = settings.network(); }
                else if (path.equals("/api/network/scan")) { status = 200; result = settings.scan(); }
                else if (path.equals("/api/display")) { status = 200; result = platform.display(); }
                else if (path.equals("/api/itscreen/status")) { status = 200; result = client.status(); }
                else if (path.equals("/api/itscreen/registration")) { status = 200; result = client.registration(); }
                else if (path.equals("/api/itscreen/runtime")) { status = 200; result = client.runtime(); }
                else if (path.equals("/api/remote/status")) { status = 200; result = remote.snapshot(); }
                else if (path.equals("/api/health/services")) { status = 200; result = services(now); }
                else { status = 501; result = obj("ok", false, "error", "Not available on Android prototype"); }
            } else {
                // Paths outside /api/ serve static files, and only for GET.
                if (!method.equals("GET")) { status = 405; result = obj("ok", false); }
                else {
                    // "/" maps to index.html. Other paths lose their leading slash and must match
                    // the list exactly, so nested or relative paths get 404.
                    String asset = path.equals("/") ? "index.html" : path.substring(1);
                    if (!Arrays.asList("index.html", "console.js", "console.css", "console.i18n.js", "logo.png", "favicon.png", "g-box.png").contains(asset)) {
                        reply(socket, 404, "text/plain", bytes("Not found"), null); return;
                    }
                    // The asset folder depends on the running package name.
                    try (InputStream assetInput = getAssets().open(getPackageName().equals("com.zaldara.broadcaster.client") ? "evaxconsole/" + asset : asset)) {
                        ByteArrayOutputStream file = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; for (int read; (read = assetInput.read(buffer)) != -1;) file.write(buffer, 0, read);
                        // Any unmatched extension falls back to text/html. reply appends
                        // charset=utf-8 to every type, PNG included.
                        String contentType = asset.endsWith(".js") ? "application/javascript" : asset.endsWith(".css") ? "text/css" : asset.endsWith(".png") ? "image/png" : "text/html";
                        reply(socket, 200, contentType, file.toByteArray(), null);
                    }
                    // Returns here because the file has already been sent, skipping the JSON
                    // reply.
                    return;
                }
            }
            // Every branch that reaches this point has set status and result.
            reply(socket, status, "application/json", bytes(result.toString()), cookie);
        } catch (Exception exception) { Log.w("NorrizoConsole", "Request rejected: " + exception.getClass().getSimpleName()); }
    }

    /**
     * expires is in epoch seconds and is 0 when there is no session.
     */
    JSONObject session(boolean authenticated, long expires) throws JSONException {
        return obj("ok", true, "authenticated", authenticated, "username", "norrizo", "expires_at", expires);
    }

    JSONObject identity() throws JSONException {
        // Uses remote.deviceId as the serial number unless it is empty, then falls back to
        // ANDROID_ID.
        return obj("serial_number", remote.deviceId.isEmpty() ? Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID) : remote.deviceId, "hostname", Build.MODEL, "os", "Android " + Build.VERSION.RELEASE, "platform", "android", "prototype", true);
    }
    static JSONObject card(String id, String title, boolean configured, String status, JSONArray details) throws JSONException {
        // active always mirrors configured, and state is "unknown" only when not configured.
        return obj("id", id, "title", title, "installed", true, "configured", configured, "active", configured, "state", !configured ? "unknown" : "active", "status_text", status, "details", details);
    }
    JSONObject services(long now) throws Exception {
        JSONArray cards = new JSONArray();
        JSONObject base = card("android_agent", "EVAx10 Android Console", true, "Active", new JSONArray().put(obj("label", "Version", "value", "0.5.0-dev")));
        cards.put(base);
        JSONObject itscreen = client.service();
        // getPackageInfo throws NameNotFoundException when that package is absent, which ends the
        // request in serve's outer catch with no reply.
        itscreen.put("release", updates.release("itscreen", client.version(), getPackageManager().getPackageInfo("com.zaldara.broadcaster.client", 0).versionCode));
        // base is already in cards, and the array holds the same object, so the release added here
        // still appears in the output.
        base.put("release", updates.release("android_agent", "0.5.0-dev", 7L));
        cards.put(itscreen); cards.put(platform.osCard());
        cards.put(platform.display());
        JSONObject remoteSnapshot = remote.snapshot();
        JSONObject tunnels = card("reverse_tunnel", "Reverse Tunnels", remoteSnapshot.optBoolean("available"), remoteSnapshot.optString("status", "Starting"), new JSONArray().put(obj("label", "SSH", "value", remoteSnapshot.optBoolean("ssh_connected") ? "Connected" : "Disconnected")).put(obj("label", "Diagnostics", "value", remoteSnapshot.optString("reason", "Starting"))));
        // Overrides the configured and state values that card set, using remote registration and
        // availability.
        tunnels.put("configured", remote.clientRegistered).put("state", remoteSnapshot.optBoolean("available") ? "active" : "degraded").put("capabilities", obj("can_configure", false, "can_restart", false)).put("configuration_hint", "Remote access follows the current EVAx10 registration automatically.").put("tunnels", new JSONArray().put(obj("name", "Edge Console", "local_port", 18080, "active", remoteSnapshot.optBoolean("available"), "state", remoteSnapshot.optBoolean("available") ? "active" : "failed", "status_text", remoteSnapshot.optBoolean("available") ? "Available" : remoteSnapshot.optString("reason", "Starting"))));
        if (!remoteSnapshot.optBoolean("available")) tunnels.put("warnings", new JSONArray().put(remoteSnapshot.optString("reason", "Starting")));
        cards.put(tunnels);
        return obj("ok", true, "identity", identity(), "generated_at", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT).format(new Date()), "services", cards, "updates", updates.state());
    }

    static void reply(Socket socket, int status, String type, byte[] body, String cookie) throws IOException {
        OutputStream out = socket.getOutputStream();
        // The reason phrase is always "Response". Connection: close matches the
        // one-request-per-socket handling in serve.
        String header = "HTTP/1.1 " + status + " Response\r\nContent-Type: " + type + "; charset=utf-8\r\nContent-Length: " + body.length + "\r\nConnection: close\r\nCache-Control: no-store\r\nX-Content-Type-Options: nosniff\r\nX-Frame-Options: DENY\r\n";
        // The extra CRLF ends the header block before the body is written.
        if (cookie != null) header += "Set-Cookie: " + cookie + "\r\n"; header += "\r\n";
        out.write(bytes(header)); out.write(body); out.flush();
    }
}
