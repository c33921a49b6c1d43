/*
 * Compares the server URL list fetched now with the list kept in the local cache, and clears the
 * whole cache when the two differ.
 */
package com.taobao.config.client;

import com.taobao.middleware.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 监测本地Client配置是否与当前环境一致
 * 
 */
public class EnvironmentProbe {
    static public void probe() {
        if (isEnvironmentChanged()) { // diff cached_serverURLs & latest_serverURLs
            log.warn("########## environment changed. clear cache.");
            CachePersist.clear();
        } else {
            log.info("########## environment ok.");
        }
    }

    static boolean isEnvironmentChanged() {
        List<String> cacheUrls = serverUrlsFromCache();
        List<String> apacheUrls = ServerListManager.getServerListByAs(null);
        log.info("[apache-urls] " + apacheUrls);
        log.info("[cache-urls] " + cacheUrls);
        // List.equals is order-sensitive, so [a, b] against a cached [b, a] counts as a change and
        // clears the cache.
        return !apacheUrls.equals(cacheUrls);
    }

    static List<String> serverUrlsFromCache() {
        List<Object> cacheData = CachePersist.initialData("com.taobao.config.serverlist", null,
                "DEFAULT_ENV");
        // A missing or empty cache gives an empty list, so any non-empty fetched list is reported
        // as an environment change.
        if (null == cacheData || cacheData.isEmpty())
            return Collections.emptyList();

        List<String> urls = new ArrayList<String>();
        for (Object obj : cacheData) {
            urls.add((String) obj);
        }
        return urls;
    }

    private static final Logger log = ConfigClientLogger.getLogger(EnvironmentProbe.class);
}
