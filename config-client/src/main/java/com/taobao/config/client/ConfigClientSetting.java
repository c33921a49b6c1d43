package com.taobao.config.client;

/**
 * Settings of the client, read from system properties:
 * <ul>
 * <li>address.server.domain and address.server.port: the address server that lists the config
 * servers (localhost:8080 unless set);</li>
 * <li>configclient.notCachePersist: write no local snapshot;</li>
 * <li>configclient.timerCachePersist: grouped data is left to a timed snapshot, not written on
 * each push;</li>
 * <li>configclient.notRollSnapshot: keep snapshots however old.</li>
 * </ul>
 */
public class ConfigClientSetting {
    private static volatile boolean notCachePersist = Boolean.getBoolean("configclient.notCachePersist");
    private static volatile boolean notRollSnapshot = Boolean.getBoolean("configclient.notRollSnapshot");

    public static String getAddressServerDomain() {
        return System.getProperty("address.server.domain", "localhost");
    }

    public static String getAddressServerPort() {
        return System.getProperty("address.server.port", "8080");
    }

    public static boolean isNotCachePersist() {
        return notCachePersist;
    }

    public static void setNotCachePersist(boolean notCachePersist) {
        ConfigClientSetting.notCachePersist = notCachePersist;
    }

    public static boolean isTimerCachePersist() {
        return Boolean.getBoolean("configclient.timerCachePersist");
    }

    public static boolean isNotRollSnapshot() {
        return notRollSnapshot;
    }

    public static void setNotRollSnapshot(boolean notRollSnapshot) {
        ConfigClientSetting.notRollSnapshot = notRollSnapshot;
    }
}
