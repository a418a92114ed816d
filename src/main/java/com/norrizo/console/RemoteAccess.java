package com.norrizo.console;

import android.content.Context;
import android.util.Log;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.jcraft.jsch.Logger;
import com.jcraft.jsch.Session;

import java.io.File;

import org.json.JSONObject;

/**
 * Keeps the Edge Console (local port 18080) reachable through an SSH reverse tunnel to the server
 * of the current client registration, as the device name, with the remote_ed25519 key and strict
 * host key checking against known_hosts. It follows the registration automatically.
 */
final class RemoteAccess {
    final Context context;
    /**
     * Written on the tunnel thread and volatile, so other threads read the latest value.
     */
    volatile String deviceId = "";
    volatile boolean clientRegistered;
    /**
     * The initial pair matches what follow sets for an unregistered client.
     */
    private volatile String status = "Not registered", reason = "Client is not registered", server = "";
    private volatile int remotePort;
    private volatile boolean running = true;
    /**
     * Volatile because snapshot reads it from request threads while the tunnel thread replaces it.
     */
    private volatile Session session;
    /**
     * The registration that session belongs to; only the tunnel thread touches it.
     */
    private String target = "";
    private Thread thread;

    RemoteAccess(Context context) {
        this.context = context;
        // The JSch logger is static, so each construction replaces it for the whole process.
        JSch.setLogger(new Logger() {
            @Override public boolean isEnabled(int level) { return level >= Logger.INFO; }
            // Maps JSch levels onto Android ones: INFO 1 becomes 4 (INFO), WARN 2 becomes 5, ERROR
            // 3 becomes 6, and FATAL 4 gives 7, capped to ERROR 6.
            @Override public void log(int level, String message) { Log.println(Math.min(Log.ERROR, Log.DEBUG + level), "RemoteAccess", message); }
        });
    }

    void start() {
        thread = new Thread(() -> {
            while (running) {
                // Only the exception class is logged, so no settings text reaches the log.
                try { follow(AndroidClient.read(context)); }
                catch (Exception error) { Log.w("RemoteAccess", "Registration unreadable: " + error.getClass().getSimpleName()); }
                // An interrupt from close during the sleep ends the loop; a cleared running flag
                // ends it at the next check.
                try { Thread.sleep(3000); } catch (InterruptedException stop) { break; }
            }
            disconnect();
        }, "remote-access");
        thread.start();
    }

    void close() {
        running = false;
        if (thread != null) thread.interrupt();
    }

    private void follow(ClientRegistration registration) {
        deviceId = registration.user;
        clientRegistered = registration.registered;
        // Example: server "ssh.example:22" and device "kiosk" give "ssh.example:22\nkiosk"; any
        // unregistered state gives "".
        String wanted = registration.registered ? registration.server + "\n" + registration.user : "";
        // A dropped session makes isConnected false, so the next pass reconnects even with the
        // same target.
        if (wanted.equals(target) && session != null && session.isConnected()) return;
        disconnect();
        // Set before connecting, so after a failed attempt the null session makes every later pass
        // retry, about every 3 seconds.
        target = wanted;
        server = registration.server;
        if (!registration.registered) { status = "Not registered"; reason = "Client is not registered"; return; }
        try {
            status = "Connecting"; reason = "Connecting";
            // Blocks this thread for up to the 15 s connect timeout while snapshot reports
            // "Connecting".
            session = connect(registration);
            status = "Connected"; reason = "";
        } catch (Exception error) {
            disconnect();
            // The test expects this message to contain "HostKey" when known_hosts lacks the
            // server's key.
            status = "Disconnected"; reason = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
        }
    }

    private Session connect(ClientRegistration registration) throws Exception {
        File dir = context.getFilesDir(), key = new File(dir, "remote_ed25519");
        JSch jsch = new JSch();
        // Generated once and kept across later registrations; the public key's comment is the
        // device name.
        if (!key.exists()) {
            KeyPair pair = KeyPair.genKeyPair(jsch, KeyPair.ED25519);
            pair.writeOpenSSHv1PrivateKey(key.getPath());
            pair.writePublicKey(key.getPath() + ".pub", registration.user);
            pair.dispose();
        }
        jsch.addIdentity(key.getPath());
        // With StrictHostKeyChecking set to yes below, a host missing from this file fails the
        // connection instead of being added.
        jsch.setKnownHosts(new File(dir, "known_hosts").getPath());
        String host = registration.server;
        int port = 22, colon = host.lastIndexOf(':');
        // Example: "ssh.example:2222" gives host ssh.example and port 2222; a value with no colon,
        // a leading colon or several colons is used whole as host on port 22; a non-numeric port
        // throws, and follow reports it as Disconnected.
        if (colon > 0 && host.indexOf(':') == colon) { port = Integer.parseInt(host.substring(colon + 1)); host = host.substring(0, colon); }
        Session connecting = jsch.getSession(registration.user, host, port);
        connecting.setConfig("StrictHostKeyChecking", "yes");
        connecting.setServerAliveInterval(15000);
        connecting.connect(15000);
        try {
            // Port 0 asks the server to pick the remote port; the returned number is what snapshot
            // reports.
            remotePort = connecting.setPortForwardingR("0:127.0.0.1:18080");
        } catch (Exception error) {
            // The new session is not yet in the field, so it is closed here before the error
            // reaches follow.
            connecting.disconnect();
            throw error;
        }
        return connecting;
    }

    private void disconnect() {
        // Works when no session exists, so follow and the thread's exit may call it freely.
        if (session != null) session.disconnect();
        session = null;
        remotePort = 0;
    }

    JSONObject snapshot() throws Exception {
        Session current = session;
        boolean connected = current != null && current.isConnected();
        // A session that dropped between passes while status still says Connected is reported as
        // Disconnected with "SSH session closed" until follow reconnects.
        boolean available = connected && "Connected".equals(status);
        return ConsoleService.obj("ok", true, "available", available, "ssh_connected", connected,
                "status", connected || !"Connected".equals(status) ? status : "Disconnected",
                "reason", connected || !"Connected".equals(status) ? reason : "SSH session closed",
                "server", server, "device_id", deviceId, "remote_port", remotePort);
    }
}
