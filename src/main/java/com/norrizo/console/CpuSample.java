package com.norrizo.console;

import com.zaldara.broadcaster.client.SystemResourceUsage;

/**
 * One reading of the aggregate cpu line of /proc/stat: total and idle counters.
 */
final class CpuSample {
    final long total;
    final long idle;

    CpuSample(String line) {
        long[] counters = SystemResourceUsage.cpuCounters(line);
        total = counters[0];
        idle = counters[1];
    }

    /**
     * Busy share of the time since previous, in percent; null without a previous sample or when
     * the counters give no figure.
     */
    Double usage(CpuSample previous) {
        if (previous == null) return null;
        long deltaTotal = total - previous.total;
        double percent = SystemResourceUsage.percent(deltaTotal - (idle - previous.idle), deltaTotal, 1);
        return Double.isNaN(percent) ? null : percent;
    }
}
