package com.taobao.config.client;

/**
 * Bounds on what the client accepts, each read from a system property of the same name with the
 * prefix "configclient." (e.g. -Dconfigclient.pubCountMax=100).
 */
public class ConfigClientPerfCtrl {
    public static int dataIdLengthMax        = Integer.getInteger("configclient.dataIdLengthMax", 256);
    public static int groupLengthMax         = Integer.getInteger("configclient.groupLengthMax", 128);
    public static int publisherNameLengthMax = Integer.getInteger("configclient.publisherNameLengthMax", 256);
    public static int dataContentLengthMax   = Integer.getInteger("configclient.dataContentLengthMax", 512 * 1024);
    /**
     * Publishers in this process.
     */
    public static int pubCountMax            = Integer.getInteger("configclient.pubCountMax", 10000);
    /**
     * Publishers and subscribers on one connection, when multi connections are on.
     */
    public static int maxPubCountPerConn     = Integer.getInteger("configclient.maxPubCountPerConn", 3000);
    public static int maxSubCountPerConn     = Integer.getInteger("configclient.maxSubCountPerConn", 3000);

    /**
     * When on, a server list gets another connection once one is full.
     */
    public static boolean isMultiConnections() {
        return Boolean.getBoolean("configclient.multiConnections");
    }

    public static boolean isDumpServiceStatus() {
        return !"false".equals(System.getProperty("configclient.dumpServiceStatus"));
    }
}
