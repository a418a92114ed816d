/*
 * Robolectric tests that create ConsoleService and drive its web UI and JSON API over real sockets
 * through ConsoleHttp on port 18080. Each test waits for the listener, signs in to get a session
 * cookie and checks status codes and JSON fields. Shell-side effects are checked through the files
 * named by the ANDROID_PROPS variable and android-commands.log beside it. Wi-Fi and disk figures
 * come from Robolectric shadows, and the tunnel test runs an Apache SSHD server in the same
 * process.
 */
package com.norrizo.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;


import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowStatFs;

/** The Console's web UI and JSON API, through ConsoleService's own socket on 127.0.0.1:18080. */
@RunWith(RobolectricTestRunner.class)
public class ConsoleServiceTest {
    /**
     * ANDROID_PROPS must be set; without it new File(null) throws a NullPointerException when the
     * class loads.
     */
    static final File PROPS = new File(System.getenv("ANDROID_PROPS"));
    /**
     * Found in the same folder as the props file; the reboot test waits for it.
     */
    static final File COMMANDS = new File(PROPS.getParentFile(), "android-commands.log");
    private ServiceController<ConsoleService> service;
    private Context context;

    @Before public void start() throws Exception {
        // Deleted first so values written in an earlier test cannot satisfy this one.
        PROPS.delete(); COMMANDS.delete();
        context = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(ConsoleService.class).create();
        // Polls up to 100 times at 100 ms, about 10 s, since the listener can start after create
        // returns; if it never answers, the first request of the test fails.
        for (int i = 0; i < 100; i++) {
            try { ConsoleHttp.send(18080, "GET", "/api/auth/session", null, null); return; }
            catch (java.net.ConnectException notYet) { Thread.sleep(100); }
        }
    }

    /**
     * Destroyed after each test, so each test starts with a service created anew.
     */
    @After public void stop() { service.destroy(); }

    static ConsoleHttp get(String path, String cookie) throws Exception { return ConsoleHttp.send(18080, "GET", path, cookie, null); }
    static ConsoleHttp post(String path, String cookie, String json) throws Exception { return ConsoleHttp.send(18080, "POST", path, cookie, json); }
    static JSONObject json(ConsoleHttp response) throws Exception { return new JSONObject(response.text()); }
    static String login(String password) throws Exception {
        // Fails the calling test unless sign-in answers 200, and returns the cookie as name=value.
        ConsoleHttp response = post("/api/auth/login", null, new JSONObject().put("username", "norrizo").put("password", password).toString());
        assertEquals(200, response.status);
        return response.cookie();
    }

    @Test public void servesTheWebUiAssets() throws Exception {
        ConsoleHttp page = get("/", null);
        assertEquals(200, page.status);
        assertTrue(page.head.contains("Content-Type: text/html"));
        assertTrue(page.text().contains("id=\"login-form\""));
        // Each asset must be served with this content type and a non-empty body.
        String[][] assets = {{"console.js", "application/javascript"}, {"console.i18n.js", "application/javascript"},
                {"console.css", "text/css"}, {"logo.png", "image/png"}, {"favicon.png", "image/png"}, {"g-box.png", "image/png"}};
        for (String[] asset : assets) {
            ConsoleHttp response = get("/" + asset[0], null);
            assertEquals(asset[0], 200, response.status);
            assertTrue(asset[0], response.head.contains("Content-Type: " + asset[1]));
            assertTrue(asset[0], response.body.length > 0);
        }
        // A path outside the asset list gets 404.
        assertEquals(404, get("/secret.txt", null).status);
    }

    @Test public void signsInKeepsTheSessionAndSignsOut() throws Exception {
        assertFalse(json(get("/api/auth/session", null)).getBoolean("authenticated"));
        // API calls without a session get 401.
        assertEquals(401, get("/api/status", null).status);
        String cookie = login("norrizo");
        assertTrue(json(get("/api/auth/session", cookie)).getBoolean("authenticated"));
        JSONObject status = json(get("/api/status", cookie));
        assertEquals("android", status.getString("platform"));
        assertTrue(status.getJSONObject("identity").has("hostname"));
        assertEquals(200, post("/api/auth/logout", cookie, null).status);
        // After logout the same cookie is refused.
        assertEquals(401, get("/api/status", cookie).status);
    }

    @Test public void locksSignInAfterFiveFailures() throws Exception {
        String wrong = new JSONObject().put("username", "norrizo").put("password", "wrong").toString();
        // Five wrong passwords in a row.
        for (int i = 0; i < 5; i++) assertEquals(401, post("/api/auth/login", null, wrong).status);
        ConsoleHttp locked = post("/api/auth/login", null, new JSONObject().put("username", "norrizo").put("password", "norrizo").toString());
        // The sixth attempt is refused with 429 even with the right password.
        assertEquals(429, locked.status);
        // No body and no JSON content type gives 415, even while sign-in is locked.
        assertEquals(415, ConsoleHttp.send(18080, "POST", "/api/auth/login", null, null).status);
    }

    @Test public void changesThePasswordUnderItsRules() throws Exception {
        String cookie = login("norrizo");
        // Rows are wrong current password, a too-short new one, a confirmation that differs, and a
        // new password equal to the current one.
        String[][] refused = {{"wrong", "abcdefgh", "abcdefgh"}, {"norrizo", "short", "short"},
                {"norrizo", "abcdefgh", "abcdefgX"}, {"norrizo", "norrizo", "norrizo"}};
        for (String[] values : refused) {
            ConsoleHttp response = post("/api/auth/password/change", cookie, new JSONObject().put("current_password", values[0])
                    .put("new_password", values[1]).put("confirm_password", values[2]).toString());
            assertEquals(values[1], 400, response.status);
            assertTrue(json(response).getString("error").length() > 0);
        }
        assertEquals(200, post("/api/auth/password/change", cookie, new JSONObject().put("current_password", "norrizo")
                .put("new_password", "new-secret").put("confirm_password", "new-secret").toString()).status);
        // The session that changed the password stays valid.
        assertEquals(200, get("/api/status", cookie).status);
        // The stored preference must not hold the new password as plain text.
        assertFalse(context.getSharedPreferences("console", 0).getString("password", "").contains("new-secret"));
        // The old password no longer signs in, and login below fails the test unless the new one
        // does.
        assertEquals(401, post("/api/auth/login", null, new JSONObject().put("username", "norrizo").put("password", "norrizo").toString()).status);
        login("new-secret");
    }

    @Test public void readsAndSetsTheTimeZoneThroughTheShell() throws Exception {
        String cookie = login("norrizo");
        JSONObject zone = json(get("/api/system/timezone", cookie));
        // More than 100 zones must be offered.
        assertTrue(zone.getJSONArray("available_timezones").length() > 100);
        JSONObject changed = json(post("/api/system/timezone", cookie, "{\"timezone\":\"Asia/Tokyo\"}"));
        assertEquals("Asia/Tokyo", changed.getString("timezone"));
        // Tokyo is UTC+9 without daylight saving, so the offset is fixed.
        assertEquals("+09:00", changed.getString("utc_offset"));
        // The change must reach the shell as persist.sys.timezone in the props file.
        assertTrue(new String(Files.readAllBytes(PROPS.toPath()), StandardCharsets.UTF_8).contains("persist.sys.timezone=Asia/Tokyo"));
        assertEquals("Asia/Tokyo", json(get("/api/system/timezone", cookie)).getString("timezone"));
        // A zone name outside the list gives 400.
        assertEquals(400, post("/api/system/timezone", cookie, "{\"timezone\":\"Mars/Base\"}").status);
        assertEquals(415, ConsoleHttp.send(18080, "POST", "/api/system/timezone", cookie, null).status);
    }

    @Test public void reportsScansAndAppliesWifi() throws Exception {
        String cookie = login("norrizo");
        JSONObject interfaces = json(get("/api/network/summary", cookie)).getJSONObject("interfaces");
        assertTrue(interfaces.has("wifi") && interfaces.has("ethernet"));
        ScanResult result = new ScanResult();
        result.SSID = "Office"; result.level = -50; result.capabilities = "[WPA2-PSK-CCMP]";
        // The shadowed scan results stand in for a real Wi-Fi scan.
        shadowOf(context.getSystemService(WifiManager.class)).setScanResults(Collections.singletonList(result));
        JSONArray networks = json(get("/api/network/scan", cookie)).getJSONArray("networks");
        assertEquals("Office", networks.getJSONObject(0).getString("ssid"));
        // The level is -50 dBm, so a positive signal means the answer converts it to another
        // scale.
        assertTrue(networks.getJSONObject(0).getInt("signal") > 0);
        assertEquals(200, post("/api/network/profile/apply", cookie, "{\"ssid\":\"Office\",\"password\":\"secret-pass\"}").status);
        assertEquals(200, post("/api/network/profile/apply", cookie, "{\"ssid\":\"Guest\",\"password\":\"\"}").status);
        assertEquals(200, post("/api/network/profile/apply", cookie, "{\"ssid\":\"Cafe/Bar\",\"password\":\"pass/word\"}").status);
        // Index 2 is the third network applied, after Office and Guest.
        WifiConfiguration cafe = context.getSystemService(WifiManager.class).getConfiguredNetworks().get(2);
        assertEquals("\"Cafe/Bar\"", cafe.SSID);
        // SSID and key are stored in double quotes, with the slashes kept.
        assertEquals("\"pass/word\"", cafe.preSharedKey);
        // 33 characters is one over the 32-byte SSID limit of 802.11.
        assertEquals(400, post("/api/network/profile/apply", cookie, "{\"ssid\":\"" + "x".repeat(33) + "\"}").status);
        // Five characters is below the 8-character WPA passphrase minimum.
        assertEquals(400, post("/api/network/profile/apply", cookie, "{\"ssid\":\"Office\",\"password\":\"short\"}").status);
    }

    @Test public void describesDisplayServicesAndHealth() throws Exception {
        // 1000 blocks with 250 free and 250 available give 750 used, the 75% asserted below.
        ShadowStatFs.registerStats(context.getFilesDir(), 1000, 250, 250);
        String cookie = login("norrizo");
        JSONObject display = json(get("/api/display", cookie));
        assertTrue(display.getBoolean("active"));
        assertTrue(display.getJSONArray("connectors").length() > 0);
        JSONArray cards = json(get("/api/health/services", cookie)).getJSONArray("services");
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < cards.length(); i++) ids.append(cards.getJSONObject(i).getString("id")).append(' ');
        // Both the set and the order of the service cards are fixed.
        assertEquals("android_agent itscreen environment display reverse_tunnel ", ids.toString());
        // Before any check the client card's release status reads not_checked.
        assertEquals("not_checked", cards.getJSONObject(1).getJSONObject("release").getString("status"));
        JSONObject check = json(post("/api/stages/check", cookie, "{}"));
        assertTrue(check.getBoolean("checking"));
        JSONObject health = null;
        // Polls up to 150 times at 100 ms, about 15 s; CPU usage needs two samples, so the first
        // answers can hold null.
        for (int i = 0; i < 150 && (health == null || health.isNull("cpu_usage_percent")); i++) {
            Thread.sleep(100);
            health = json(get("/api/health/summary", cookie));
        }
        assertTrue(health.getBoolean("cpu_usage_supported"));
        double cpu = health.getDouble("cpu_usage_percent");
        assertTrue(cpu >= 0 && cpu <= 100);
        // Three values, for the 1, 5 and 15 minute load averages.
        assertEquals(3, health.getJSONArray("load_average").length());
        assertEquals(75.0, health.getJSONObject("disk").getDouble("used_percent"), 0);
    }

    @Test public void requestsARebootThroughRoot() throws Exception {
        String cookie = login("norrizo");
        ConsoleHttp response = post("/api/actions/reboot", cookie, null);
        assertEquals(200, response.status);
        // The reboot runs after the answer, so the test waits up to 10 s for the command log to
        // appear.
        for (int i = 0; i < 100 && !COMMANDS.exists(); i++) Thread.sleep(100);
        assertTrue(new String(Files.readAllBytes(COMMANDS.toPath()), StandardCharsets.UTF_8).contains("reboot"));
    }

    @Test public void registersTheClient() throws Exception {
        String cookie = login("norrizo");
        File settings = new File(context.getFilesDir(), AndroidClient.SETTINGS);
        // Another section and an is_logged key must survive the rewrite.
        Files.write(settings.toPath(), "[General]\nvolume=7\n[registration]\nis_logged=false\n".getBytes(StandardCharsets.UTF_8));
        // Holds a quote, a backslash and a newline to test quoting and parsing both ways.
        String odd = "pa\"ss\\word\nline";
        ConsoleHttp response = post("/api/itscreen/register", cookie, new JSONObject().put("server", "ssh.example:2222")
                .put("device_name", "kiosk-7").put("password", odd).toString());
        assertEquals(200, response.status);
        JSONObject registration = json(get("/api/itscreen/registration", cookie));
        assertEquals("ssh.example:2222", registration.getString("server"));
        assertEquals("kiosk-7", registration.getString("device_name"));
        // transfer writes is_registered=false, so the client reads as not registered.
        assertFalse(registration.getBoolean("registered"));
        // No field of the answer may contain the password text.
        assertFalse(registration.toString().contains("pa"));
        String saved = new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8);
        // The other section is written back unchanged.
        assertTrue(saved.contains("[General]\nvolume=7\n"));
        // Parsing the saved file gives the exact password back.
        assertEquals(odd, new ClientRegistration(saved).password);
        JSONObject status = json(get("/api/itscreen/status", cookie));
        assertTrue(status.getBoolean("installed"));
        assertEquals("1.0", status.getString("version"));
        assertTrue(json(get("/api/itscreen/runtime", cookie)).getJSONObject("health").has("uptime_seconds"));
        // A request without a password gets 400.
        assertEquals(400, post("/api/itscreen/register", cookie, "{\"server\":\"ssh.example\",\"device_name\":\"kiosk-7\"}").status);
        // Setting is_registered=true makes the next register request hit the transfer check and
        // get 409.
        Files.write(settings.toPath(), saved.replace("is_registered=false", "is_registered=true").getBytes(StandardCharsets.UTF_8));
        assertEquals(409, post("/api/itscreen/register", cookie, new JSONObject().put("server", "other")
                .put("device_name", "kiosk-8").put("password", "x").toString()).status);
    }

    /** Robolectric's Conscrypt gives Ed25519 keys that JSch's JCE key pair cannot use; the JDK's provider stands in. */
    @ConscryptMode(ConscryptMode.Mode.OFF)
    @Test public void tunnelsTheConsoleToTheRegisteredServer() throws Exception {
        String cookie = login("norrizo");
        JSONObject remote = json(get("/api/remote/status", cookie));
        assertEquals("Not registered", remote.getString("status"));
        assertEquals("Client is not registered", remote.getString("reason"));
        // Port 0 by default, so the server picks a free port that getPort gives after start.
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Any key is accepted, but only for the user named in the settings file.
        server.setPublickeyAuthenticator((user, key, session) -> "kiosk-7".equals(user));
        server.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        server.start();
        try {
            Files.write(new File(context.getFilesDir(), AndroidClient.SETTINGS).toPath(), ("[registration]\nserver=127.0.0.1:" + server.getPort()
                    + "\ndevice_name=kiosk-7\npassword=x\nis_registered=true\n").getBytes(StandardCharsets.UTF_8));
            remote = awaitRemote(cookie, "Disconnected");
            assertFalse(remote.getBoolean("available"));
            // known_hosts is empty at this point, so strict host key checking fails the
            // connection.
            assertTrue(remote.getString("reason"), remote.getString("reason").contains("HostKey"));
            // The key pair is created before connecting, so it exists even though the connection
            // failed.
            assertTrue(new File(context.getFilesDir(), "remote_ed25519.pub").exists());
            String hostKey = PublicKeyEntry.toString(server.getKeyPairProvider().loadKeys(null).iterator().next().getPublic());
            Files.write(new File(context.getFilesDir(), "known_hosts").toPath(),
                    ("[127.0.0.1]:" + server.getPort() + " " + hostKey + "\n").getBytes(StandardCharsets.UTF_8));
            remote = awaitRemote(cookie, "Connected");
            assertTrue(remote.getBoolean("available"));
            assertEquals("kiosk-7", remote.getString("device_id"));
            // The remote port is opened on the same test server, so this request goes through the
            // tunnel back to the Console.
            JSONObject session = json(ConsoleHttp.send(remote.getInt("remote_port"), "GET", "/api/auth/session", null, null));
            assertEquals("norrizo", session.getString("username"));
        } finally {
            server.stop(true);
        }
    }

    static JSONObject awaitRemote(String cookie, String status) throws Exception {
        JSONObject remote = null;
        // Polls up to 200 times at 100 ms, about 20 s, and returns the last answer even if the
        // status never matched, so the caller's assertions report it.
        for (int i = 0; i < 200 && (remote == null || !status.equals(remote.getString("status"))); i++) {
            Thread.sleep(100);
            remote = json(get("/api/remote/status", cookie));
        }
        return remote;
    }
}
