/*
 * Sends one HTTP/1.1 request per socket to a local port and reads until the server closes the
 * connection. The reply is split at the first blank line into a header text and raw body bytes,
 * with the status taken from the status line. cookie pulls the session cookie from the headers so
 * later requests can send it back.
 */
package com.norrizo.console;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** Plain HTTP/1.1 requests to the Console on 127.0.0.1:18080, as a browser sends them. */
final class ConsoleHttp {
    final int status;
    final String head;
    final byte[] body;

    private ConsoleHttp(int status, String head, byte[] body) { this.status = status; this.head = head; this.body = body; }

    String text() { return new String(body, StandardCharsets.UTF_8); }

    static ConsoleHttp send(int port, String method, String path, String cookie, String json) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // A 20 s read timeout makes a stalled reply fail the test instead of hanging it.
            socket.setSoTimeout(20000);
            // A null json sends no body, Content-Length 0 and no Content-Type, which the tests use
            // to get 415 answers.
            byte[] payload = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
            String request = method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n"
                    + (cookie == null ? "" : "Cookie: " + cookie + "\r\n")
                    + (json == null ? "" : "Content-Type: application/json\r\n")
                    + "Content-Length: " + payload.length + "\r\n\r\n";
            OutputStream out = socket.getOutputStream();
            out.write(request.getBytes(StandardCharsets.UTF_8)); out.write(payload); out.flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads to end of stream, so the server must close the connection; chunked bodies are
            // not decoded.
            for (int read; (read = in.read(buffer)) != -1; ) all.write(buffer, 0, read);
            byte[] bytes = all.toByteArray();
            // ISO-8859-1 maps each byte to one char, so indexes in raw equal byte offsets and
            // split can slice bytes.
            String raw = new String(bytes, StandardCharsets.ISO_8859_1);
            int split = raw.indexOf("\r\n\r\n");
            if (split < 0) return new ConsoleHttp(0, raw, new byte[0]);
            byte[] body = java.util.Arrays.copyOfRange(bytes, split + 4, bytes.length);
            // Example: "HTTP/1.1 200 OK" holds the code at chars 9 to 11, giving 200.
            return new ConsoleHttp(Integer.parseInt(raw.substring(9, 12)), raw.substring(0, split), body);
        }
    }

    /** The session cookie that a response sets, as a browser sends it back. */
    String cookie() {
        for (String line : head.split("\r\n"))
            if (line.startsWith("Set-Cookie: ")) return line.substring(12).split(";")[0];
        return null;
    }
}
