package com.taobao.config.client;

import java.io.File;

/**
 * The client's version, and the folder of its local snapshots (the system property
 * configclient.snapshot.root, or ~/configclient/snapshot).
 */
public class LocalConfigInfo {
    private static final String VERSION       = "1.0.0";

    public static final String  SNAPSHOT_ROOT = System.getProperty("configclient.snapshot.root",
                                                  System.getProperty("user.home") + File.separator + "configclient"
                                                          + File.separator + "snapshot");

    public static String getVersion() {
        return VERSION;
    }
}
