package com.norrizo.console;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the thermal zones of a sysfs thermal folder such as /sys/class/thermal.
 */
final class ThermalSensors {
    static final class Reading {
        final String name;
        final Double celsius;

        Reading(String name, Double celsius) { this.name = name; this.celsius = celsius; }
    }

    /**
     * One reading for each thermal_zone* in zone order; temp is in millidegrees, and a missing or
     * unreadable value gives null.
     */
    static List<Reading> read(File dir) {
        List<Reading> readings = new ArrayList<>();
        File[] zones = dir.listFiles((parent, name) -> name.matches("thermal_zone\\d+"));
        if (zones == null) return readings;
        Arrays.sort(zones, (a, b) -> Integer.compare(number(a), number(b)));
        for (File zone : zones) {
            String type = text(new File(zone, "type")), temp = text(new File(zone, "temp"));
            Double celsius = null;
            try { if (temp != null) celsius = Long.parseLong(temp) / 1000.0; } catch (NumberFormatException ignored) {}
            readings.add(new Reading(type == null || type.isEmpty() ? zone.getName() : type, celsius));
        }
        return readings;
    }

    private static int number(File zone) { return Integer.parseInt(zone.getName().substring("thermal_zone".length())); }

    private static String text(File file) {
        try { return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim(); }
        catch (Exception unreadable) { return null; }
    }
}
