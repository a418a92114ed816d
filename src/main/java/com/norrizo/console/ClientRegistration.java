package com.norrizo.console;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the [registration] section of a text config, parsed once in the constructor.
 */
final class ClientRegistration {
    final String server;
    final String user;
    final String password;
    final boolean registered;
    final boolean logged;

    ClientRegistration(String source) {
        var values = new HashMap<String, String>();
        boolean inRegistration = false;
        // Section headers toggle reading: only keys under [registration] are kept, and any later
        // header ends it.
        for (var line : source.split("\\r?\\n")) {
            line = line.trim();
            if (line.startsWith("[")) {
                inRegistration = line.equals("[registration]");
                continue;
            }
            int separator = line.indexOf('=');
            // A line with no '=' or an empty key is skipped; a repeated key keeps its last value.
            if (inRegistration && separator > 0) {
                values.put(line.substring(0, separator), decode(line.substring(separator + 1)));
            }
        }
        server = values.getOrDefault("server", "");
        user = values.getOrDefault("device_name", "");
        password = values.getOrDefault("password", "");
        // Counts as registered only with is_registered exactly "true" and all three values
        // non-empty.
        registered = "true".equals(values.get("is_registered")) && !server.isEmpty() && !user.isEmpty() && !password.isEmpty();
        logged = registered && "true".equals(values.get("is_logged"));
    }

    private static String decode(String value) {
        if (value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1);
        }
        var out = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // A trailing lone backslash is dropped, so `ab\` decodes to "ab"; an unknown escape
            // throws and fails the whole parse.
            if (c == '\\' && ++i < value.length()) {
                char escaped = value.charAt(i);
                if (escaped == 'n') out.append('\n');
                else if (escaped == 'r') out.append('\r');
                else if (escaped == 't') out.append('\t');
                else if (escaped == '\\' || escaped == '"') out.append(escaped);
                else throw new IllegalArgumentException("Unsupported registration escape");
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
