/*
 * Plain JUnit tests, with no Android runtime, of ClientRegistration parsing, CpuSample arithmetic
 * and ThermalSensors zone reading. Thermal zones are built as files in a TemporaryFolder that
 * stands for a sysfs thermal directory.
 */
package com.norrizo.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The parsers behind the Console's client, health and temperature answers. */
public class ConsoleRulesTest {
    /**
     * A fresh folder for each test, removed afterwards.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test public void readsOnlyTheRegistrationSection() {
        // Keys before the section and in [other] are ignored; quoted and unquoted values are
        // unescaped alike, and a line without "=" is tolerated.
        ClientRegistration registration = new ClientRegistration("server=outside\n[registration]\nserver=\"ssh.example:22\"\n"
                + "device_name=kiosk\\t1\npassword=\"a\\\"b\\\\c\\nd\"\nis_registered=true\nis_logged=true\nbroken\n[other]\nserver=later\n");
        assertEquals("ssh.example:22", registration.server);
        assertEquals("kiosk\t1", registration.user);
        assertEquals("a\"b\\c\nd", registration.password);
        assertTrue(registration.registered);
        assertTrue(registration.logged);
        // With CRLF lines and no password, both flags read false although the file sets them true.
        ClientRegistration half = new ClientRegistration("[registration]\r\nserver=s\r\ndevice_name=d\r\nis_registered=true\r\nis_logged=true\r\n");
        assertFalse(half.registered);
        assertFalse(half.logged);
        // An unknown escape such as \q is refused.
        assertThrows(IllegalArgumentException.class, () -> new ClientRegistration("[registration]\nserver=a\\qb\n"));
    }

    @Test public void measuresCpuUsageBetweenTwoSamples() {
        // The fields sum to 1000 here and 2000 below; 20% busy needs idle to rise by 800, the 700
        // plus 100 of the fourth and fifth fields.
        CpuSample first = new CpuSample("cpu  100 0 100 700 100 0 0 0 0 0");
        CpuSample second = new CpuSample("cpu  200 0 200 1400 200 0 0 0 0 0");
        assertNull(first.usage(null));
        assertEquals(20.0, second.usage(first), 1e-9);
        // The same sample twice gives a zero total delta and so no figure.
        assertNull(second.usage(second));
        // A per-core line is refused; only the aggregate cpu line is accepted.
        assertThrows(IllegalArgumentException.class, () -> new CpuSample("cpu0 1 2 3 4 5"));
    }

    @Test public void readsThermalZonesInOrder() throws Exception {
        File dir = folder.newFolder("thermal");
        // Created out of order as 10, 2, 1; a numeric sort gives 1, 2, 10, while sorting names as
        // text would put 10 before 2.
        zone(dir, "thermal_zone10", "gpu", "38000");
        zone(dir, "thermal_zone2", null, "41270");
        zone(dir, "thermal_zone1", "cpu", "not a number");
        // Not named thermal_zone plus digits, so the filter skips it.
        new File(dir, "cooling_device0").mkdir();
        List<ThermalSensors.Reading> readings = ThermalSensors.read(dir);
        assertEquals(3, readings.size());
        assertEquals("cpu", readings.get(0).name);
        assertNull(readings.get(0).celsius);
        assertEquals("thermal_zone2", readings.get(1).name);
        // 41270 millidegrees divided by 1000 gives 41.27.
        assertEquals(41.27, readings.get(1).celsius, 1e-9);
        assertEquals("gpu", readings.get(2).name);
        // listFiles on a missing folder gives null, which yields an empty list.
        assertTrue(ThermalSensors.read(new File(dir, "missing")).isEmpty());
    }

    static void zone(File dir, String name, String type, String temp) throws Exception {
        File zone = new File(dir, name);
        zone.mkdir();
        if (type != null) Files.write(new File(zone, "type").toPath(), (type + "\n").getBytes(StandardCharsets.UTF_8));
        // The trailing newline checks that read trims the value.
        Files.write(new File(zone, "temp").toPath(), (temp + "\n").getBytes(StandardCharsets.UTF_8));
    }
}
