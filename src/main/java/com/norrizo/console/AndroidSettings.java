/*
 * Reads and changes device settings for the console: the time zone, the Wi-Fi and Ethernet
 * interfaces, Wi-Fi scan results and Wi-Fi connection requests. command() runs an external process
 * with a time limit and an output cap. It serves getprop reads and root "su 0" calls here and in
 * AndroidPlatform. setTimezone() depends on timezone() to re-read the setting after changing it,
 * so the change is confirmed rather than assumed. Every result is a JSON object built through
 * ConsoleService.obj.
 */
package com.norrizo.console;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class AndroidSettings {
    final Context context;

    AndroidSettings(Context context) { this.context = context; }

    /**
     * The persisted system property is used only when it names a known zone ID. Otherwise, for
     * example when the property is empty, the JVM default zone is reported.
     */
    JSONObject timezone() throws Exception {
        String persisted = command("getprop", "persist.sys.timezone");
        if (!Arrays.asList(TimeZone.getAvailableIDs()).contains(persisted)) {
            persisted = TimeZone.getDefault().getID();
        }
        // Both formatters use the reported zone, not the JVM default, so local_time and utc_offset
        // match the timezone field.
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        local.setTimeZone(TimeZone.getTimeZone(persisted));
        SimpleDateFormat offset = new SimpleDateFormat("XXX", Locale.ROOT);
        offset.setTimeZone(TimeZone.getTimeZone(persisted));
        return ConsoleService.obj("ok", true, "timezone", persisted,
                "available_timezones", new JSONArray(Arrays.asList(TimeZone.getAvailableIDs())),
                "local_time", local.format(new Date()), "utc_offset", offset.format(new Date()));
    }

    /**
     * Runs the argument vector directly, without a shell; only callers that pass "sh -c" get shell
     * parsing. stderr is merged into stdout, so error text counts toward the cap and can appear in
     * the result.
     */
    static String command(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            // Drain the combined output on a separate thread; stop the process past 64 KiB.
            try (InputStream stream = process.getInputStream()) {
                byte[] chunk = new byte[4096];
                int read;
                while ((read = stream.read(chunk)) != -1) {
                    // The cap is checked before writing. With 63,000 bytes stored and a 4,096-byte
                    // chunk read, 67,096 exceeds 65,536, so that chunk is dropped and the process
                    // is destroyed.
                    if (output.size() + read > 65_536) { process.destroy(); break; }
                    output.write(chunk, 0, read);
                }
            } catch (Exception ignored) {}
        });
        reader.start();
        // The 8-second limit covers the whole process run. On timeout the process is killed and
        // nothing is returned.
        if (!process.waitFor(8, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IllegalStateException("Android operation timed out");
        }
        // Waiting up to one second lets the reader collect trailing output without blocking
        // indefinitely on a stuck stream. ByteArrayOutputStream methods are synchronized, so
        // reading it here while the thread writes is consistent.
        reader.join(1_000);
        if (process.exitValue() != 0) throw new IllegalStateException("Android rejected the operation");
        // trim removes trailing newlines, such as the one getprop prints.
        return output.toString("UTF-8").trim();
    }

    /**
     * Any ID not in TimeZone's list is rejected before anything runs, including a missing or empty
     * "timezone" key. After the root alarm command, the zone is re-read through timezone(). A
     * result other than the requested ID throws, even though the command itself succeeded.
     */
    JSONObject setTimezone(JSONObject request) throws Exception {
        String requested = request.optString("timezone");
        if (!Arrays.asList(TimeZone.getAvailableIDs()).contains(requested)) {
            throw new IllegalArgumentException("Select a valid time zone");
        }
        command("su", "0", "cmd", "alarm", "set-timezone", requested);
        JSONObject updated = timezone();
        if (!requested.equals(updated.optString("timezone"))) {
            throw new IllegalStateException("Time zone change was not confirmed");
        }
        // put returns the same object, so the message is added to the fresh timezone payload.
        return updated.put("message", "System time zone changed successfully");
    }

    /**
     * Only networks with a Wi-Fi or Ethernet transport are reported, and networks without
     * capabilities or link properties are skipped. Entries are keyed by kind, so a second network
     * of the same kind replaces the first. active_uplink is the interface name of the system's
     * active network, or "" when none qualifies.
     */
    JSONObject network() throws Exception {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        JSONObject interfaces = new JSONObject();
        String active = "";
        for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities caps = manager.getNetworkCapabilities(network);
            LinkProperties props = manager.getLinkProperties(network);
            if (caps == null || props == null) continue;
            String kind = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    ? "wifi" : caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "ethernet" : "";
            if (kind.isEmpty()) continue;
            JSONArray ipv4 = new JSONArray(), ipv6 = new JSONArray(), dns = new JSONArray();
            for (LinkAddress link : props.getLinkAddresses()) {
                String value = link.getAddress().getHostAddress();
                // Any address that is not IPv4 is listed as IPv6.
                if (link.getAddress() instanceof Inet4Address) ipv4.put(value); else ipv6.put(value);
            }
            for (InetAddress server : props.getDnsServers()) dns.put(server.getHostAddress());
            String gateway = "";
            // If several default routes have a gateway, the last one wins.
            for (RouteInfo route : props.getRoutes()) {
                if (route.isDefaultRoute() && route.getGateway() != null) gateway = route.getGateway().getHostAddress();
            }
            boolean activeNetwork = network.equals(manager.getActiveNetwork());
            if (activeNetwork) active = props.getInterfaceName();
            String ssid = "";
            if (kind.equals("wifi")) {
                ssid = context.getSystemService(WifiManager.class).getConnectionInfo().getSSID();
                // A quoted SSID is unwrapped, so "\"Lab\"" becomes "Lab". An empty SSID makes
                // connection fall back to the interface name.
                if (ssid.startsWith("\"") && ssid.endsWith("\"")) ssid = ssid.substring(1, ssid.length() - 1);
            }
            interfaces.put(kind, ConsoleService.obj("kind", kind, "interface", props.getInterfaceName(),
                    "present", true, "connected", true, "state", "connected", "status_text", "Connected",
                    "connection", ssid.isEmpty() ? props.getInterfaceName() : ssid, "ssid", ssid,
                    "addresses", ConsoleService.obj("ipv4", ipv4, "ipv6", ipv6), "gateway", gateway,
                    "dns", dns, "is_default_route", activeNetwork));
        }
        // Placeholders guarantee that both keys exist, which keeps getJSONObject("wifi") below
        // from throwing. A placeholder has no ssid, so the desired profile gets "".
        for (String kind : new String[]{"wifi", "ethernet"}) {
            if (!interfaces.has(kind)) interfaces.put(kind, ConsoleService.obj("kind", kind,
                    "present", false, "connected", false, "state", "disconnected", "status_text",
                    "Disconnected", "addresses", ConsoleService.obj("ipv4", new JSONArray(), "ipv6", new JSONArray()),
                    "dns", new JSONArray()));
        }
        return ConsoleService.obj("ok", true, "interfaces", interfaces, "active_uplink", active,
                "desired_profile", ConsoleService.obj("ssid", interfaces.getJSONObject("wifi").optString("ssid")));
    }

    JSONObject scan() throws Exception {
        WifiManager manager = context.getSystemService(WifiManager.class);
        // startScan returns false when Android declines the scan. The previously cached results
        // are still returned, with a warning.
        boolean requested = manager.startScan();
        JSONArray networks = new JSONArray();
        for (ScanResult result : manager.getScanResults()) {
            networks.put(ConsoleService.obj("ssid", result.SSID,
                    "signal", WifiManager.calculateSignalLevel(result.level, 101),
                    "security", result.capabilities, "in_use", false));
        }
        return ConsoleService.obj("ok", true, "networks", networks, "warning",
                requested ? "" : "Android scan is throttled; showing cached results");
    }

    JSONObject connect(JSONObject request) throws Exception {
        String ssid = request.optString("ssid"), password = request.optString("password");
        // The SSID must be 1–32 bytes in UTF-8 and contain no newline. An empty password selects
        // an open network; otherwise it must be 8–63 characters, the WPA-PSK passphrase range.
        if (ssid.isEmpty() || ssid.getBytes("UTF-8").length > 32 || ssid.contains("\n")) {
            throw new IllegalArgumentException("Invalid SSID");
        }
        if (!password.isEmpty() && (password.length() < 8 || password.length() > 63)) {
            throw new IllegalArgumentException("Wi-Fi password must contain 8 to 63 characters");
        }
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects string SSIDs and passphrases wrapped in double quotes.
        config.SSID = "\"" + ssid + "\"";
        if (password.isEmpty()) config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        else { config.preSharedKey = "\"" + password + "\""; config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK); }
        WifiManager manager = context.getSystemService(WifiManager.class);
        // addNetwork returns a negative ID on failure. Passing true to enableNetwork asks Android
        // to disable the other configured networks, and its false result is turned into an error.
        int id = manager.addNetwork(config);
        if (id < 0) throw new IllegalStateException("Android rejected the Wi-Fi profile");
        if (!manager.enableNetwork(id, true)) throw new IllegalStateException("Android could not enable the Wi-Fi profile");
        return ConsoleService.obj("ok", true, "message",
                "Wi-Fi connection requested. The current remote connection may be interrupted; verify the network status after reconnecting.");
    }
}
