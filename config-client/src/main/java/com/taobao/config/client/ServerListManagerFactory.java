/*
 * Hands out shared ServerListManager instances from a static pool keyed by a server-list key plus
 * an optional connect key, reusing a pooled manager when it can and otherwise creating, starting
 * and pooling a new one. Both public getters reduce their inputs to an attribute, key, connection
 * type and trimmed connect key, then call getAvailableManager, which does the lookup and creation
 * under the class lock. The two dump methods walk the same pool to report each manager's
 * connection status or text form.
 */
package com.taobao.config.client;

import com.taobao.config.client.bean.InstanceMetaData;
import com.taobao.config.client.utils.StringUtils;
import com.taobao.middleware.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServerListManagerFactory {
    private static final Logger logger = ConfigClientLogger.getLogger(ServerListManagerFactory.class);

    private static final ConcurrentHashMap<String, List<ServerListManager>> serverListManagerPool =
            new ConcurrentHashMap<String, List<ServerListManager>>();

    /**
     * Pool key for managers requested through getDefaultServerListManager; with a null attr these
     * are built from the connect key alone.
     */
    private static String                                                   defaultMrgKey         =
                                                                                                      "defaultMrgKey";

    public static ServerListManager getDefaultServerListManager(String conType, InstanceMetaData instanceMetaData) {
        String instanceKey = null;
        if (instanceMetaData != null) {
            instanceKey = instanceMetaData.getConnectKey();
        }
        return getAvailableManager(null, defaultMrgKey, conType, instanceKey);
    }

    /**
     * Only "!Center" (value is a single center string) and "!Server" (value is a ";"-separated
     * server list) are accepted; any other attr is logged and rejected with
     * IllegalArgumentException.
     */
    public static synchronized ServerListManager getServerListManager(String attr, String value, String conType,
                                                                      InstanceMetaData instanceMetaData) {
        if (!"!Center".equals(attr) && !"!Server".equals(attr)) {
            String message = "[Global] Set LocalAttribute: " + attr + " ,Error ,Check your code";
            logger.error("%s", message);
            throw new IllegalArgumentException(message);
        }

        String instanceKey = null;
        if (instanceMetaData != null) {
            instanceKey = instanceMetaData.getConnectKey();
        }

        return getAvailableManager(attr, value, conType, instanceKey);
    }

    private static synchronized ServerListManager getAvailableManager(String attr, String key, String conType,
                                                                      String instanceKey) {
        // A null key throws NullPointerException here, so callers must pass a non-null value.
        key = key.trim();
        String poolKey = key;
        if (StringUtils.isNotBlank(instanceKey)) {
            instanceKey = instanceKey.trim();
            // A blank connect key leaves the pool key as the plain key; otherwise both are joined,
            // e.g. key "abc" and connect key " x " give pool key "abc-x".
            poolKey = key + "-" + instanceKey;
        }

        // find an available serverListManager
        ServerListManager mgr = null;
        List<ServerListManager> serverListManagers = getServerListManagerList(poolKey);

        for (ServerListManager serverListManager : serverListManagers) {
            // With multi-connections off, the first pooled manager is reused. With it on, a null
            // or "pub" conType needs a manager whose pub and sub counts have not overflowed, while
            // any other non-null conType accepts the first manager.
            if (!ConfigClientPerfCtrl.isMultiConnections() // all in one
                    || ((conType != null
                            || (!serverListManager.pubCountOverflow() && !serverListManager.subCountOverflow()))
                    && (!"pub".equals(conType) || !serverListManager.pubCountOverflow())
                    && (!"pub".equals(conType) || !serverListManager.subCountOverflow()))) {
                mgr = serverListManager;
                break;
            }
        }

        // create new server manager
        if (mgr == null) {
            if (attr == null) {
                mgr = createServerManager(instanceKey);
            } else {
                if ("!Center".equals(attr)) {
                    mgr = createServerManager(key, instanceKey);
                } else if ("!Server".equals(attr)) {
                    // The value is split on ";" so "a;b" yields a fixed list of two server
                    // entries.
                    mgr = createServerManager(key.split(";"), instanceKey);
                } else {
                    mgr = createServerManager(instanceKey);
                }
            }

            // Adding to the pooled list lets later calls reuse the manager; the class lock keeps
            // two threads from creating duplicates for one pool key.
            serverListManagers.add(mgr);
        }

        return mgr;
    }

    /**
     * Get-or-create of the per-key list; the list is a CopyOnWriteArrayList so the dump methods
     * can read it while managers are being added.
     */
    private static synchronized List<ServerListManager> getServerListManagerList(String key) {
        List<ServerListManager> serverListManagers = serverListManagerPool.get(key);
        if (serverListManagers == null) {
            serverListManagers = new CopyOnWriteArrayList<ServerListManager>();
            serverListManagerPool.put(key, serverListManagers);
        }
        return serverListManagers;
    }

    private static ServerListManager createServerManager(String center, String instanceMetaStr) {
        ServerListManager s = new ServerListManager(center, instanceMetaStr);
        s.start();
        return s;
    }

    private static ServerListManager createServerManager(String instanceMetaStr) {
        ServerListManager s = new ServerListManager(instanceMetaStr);
        s.start();
        return s;
    }

    private static ServerListManager createServerManager(String[] serverUrls, String instanceMetaStr) {
        List<String> fixed = new ArrayList<String>(serverUrls.length);
        for (String url : serverUrls) {
            fixed.add(url);
        }

        ServerListManager s = new ServerListManager(fixed, instanceMetaStr);
        s.start();
        return s;
    }

    public static List<String> dumpConnectionStatus() {
        try {
            List<String> mgrConnectionStatus = new ArrayList<String>();
            for (Map.Entry<String, List<ServerListManager>> entry : serverListManagerPool.entrySet()) {
                // Copying the list gives a snapshot to iterate; any exception during the walk
                // yields an empty result.
                List<ServerListManager> serverListManagers = new ArrayList<ServerListManager>(entry.getValue());
                for (ServerListManager serverListManager : serverListManagers) {
                    mgrConnectionStatus.add(serverListManager.getConnectionsStatus());
                }
            }
            return mgrConnectionStatus;
        } catch (Exception e) {
            return new ArrayList<String>();
        }

    }

    public static String dumpDetail() {
        try {
            StringBuffer sb = new StringBuffer();
            for (Map.Entry<String, List<ServerListManager>> entry : serverListManagerPool.entrySet()) {
                List<ServerListManager> serverListManagers = new ArrayList<ServerListManager>(entry.getValue());
                for (ServerListManager serverListManager : serverListManagers) {
                    sb.append("\n" + serverListManager);
                }
            }
            // On any exception an empty string is returned instead of the partial dump.
            return "[server-list-mgr-new]" + sb.toString();
        } catch (Exception e) {
            return "";
        }

    }

    /**
     * String.split drops trailing empty segments but keeps inner ones, so "a;;b" gives ["a", "",
     * "b"] and "a;b;" gives ["a", "b"].
     */
    private static List<String> parseServerListStr(String value) {
        String[] urlList = value.split(";");
        List<String> fixed = new ArrayList<String>(urlList.length);
        for (String url : urlList) {
            fixed.add(url);
        }

        return fixed;
    }
}
