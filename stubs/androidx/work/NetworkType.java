// Stand-in for androidx.work.NetworkType of WorkManager 1.0.0-alpha.
package androidx.work;

public enum NetworkType { NOT_REQUIRED, CONNECTED, NOT_ROAMING }
