// Stand-in for androidx.work's ExistingPeriodicWorkPolicy (not served).
package androidx.work;

public enum ExistingPeriodicWorkPolicy { REPLACE }
