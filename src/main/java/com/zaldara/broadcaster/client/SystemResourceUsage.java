/*
 * Helpers for CPU usage sampling: splitting an aggregate cpu line into a total and a second
 * counter, checking that two samples are at most 5000 ms apart, and turning counter deltas into a
 * clamped percentage.
 */
package com.zaldara.broadcaster.client;

public final class SystemResourceUsage {
    private SystemResourceUsage() {}
    public static boolean fresh(long previousMs, long currentMs) {
        return previousMs >= 0 && currentMs > previousMs && currentMs - previousMs <= 5000L;
    }
    public static double percent(long deltaBusy, long deltaTotal, int cores) {
        if (deltaBusy < 0 || deltaTotal <= 0 || cores <= 0) return Double.NaN;
        // The value is divided by the core count and clamped to 0..100; negative busy deltas, zero
        // totals or zero cores give NaN.
        return Math.max(0, Math.min(100, (double) deltaBusy * 100 / deltaTotal / cores));
    }
    public static long[] cpuCounters(String line) {
        String[] fields = line.trim().split("\\s+");
        if (!fields[0].equals("cpu") || fields.length < 5) throw new IllegalArgumentException("No aggregate CPU counters");
        long total = 0;
        // Only up to eight counters after the label are summed; for example, "cpu 10 0 5 80 5"
        // gives a total of 100 and a second value of 80+5=85.
        for (int i = 1; i < Math.min(fields.length, 9); i++) total += Long.parseLong(fields[i]);
        return new long[]{total, Long.parseLong(fields[4]) + (fields.length > 5 ? Long.parseLong(fields[5]) : 0)};
    }
}
