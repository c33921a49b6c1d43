/*
 * Keeps the list of config server addresses, either fixed at construction or fetched over HTTP
 * from an address server for a given center. Each constructor submits this manager's worker to a
 * shared thread pool, builds an env label from the center or fixed list plus optional instance
 * metadata, and creates the connection proxy. start() fetches synchronously up to three times, may
 * stop the JVM when nothing arrives, then refreshes every 30 seconds. A changed list replaces the
 * old one, is persisted via CachePersist and closes connections as needed; publish and subscribe
 * counters are checked against per-connection limits.
 */
package com.taobao.config.client;

import com.taobao.config.client.exception.ConfigClientException;
import com.taobao.config.client.http.HttpResult;
import com.taobao.config.client.utils.HttpUtils;
import com.taobao.config.client.utils.StringUtils;
import com.taobao.config.common.ConfigServerURL;
import com.taobao.middleware.logger.Logger;
import com.taobao.remoting.Connection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * ConfigServer 地址服务管理器
 * <p/>
 * 获取ConfigServer的地址库.
 */
public class ServerListManager {
    static final Logger log = ConfigClientLogger.getLogger(ServerListManager.class);

    /**
     * 集群环境
     * 固定ConfigServer地址
     */
    final boolean isFixed;

    /**
     * 中心节点(center)
     */
    volatile String center = null;

    /**
     * 是否开始获取ConfigServer地址标签
     */
    volatile boolean isStarted = false;

    /**
     * 服务器地址列表
     */
    volatile List<String> serverUrls = new ArrayList<String>();

    /**
     * 通信模型代理
     */
    final ConnectionProxy connectionProxy;

    /**
     * 发布计数
     */
    AtomicLong pubCount   = new AtomicLong();

    /**
     * 订阅计数
     */
    AtomicLong subCount   = new AtomicLong();

    /**
     * 服务环境
     */
    private String env = "DEFAULT_ENV"; // 默认为DEFAULT_ENV

    /**
     * 服务实例元
     */
    private String instanceMetaStr = null;

    /**
     * 工作线程池
     */
    private static final ExecutorService workerPool    = Executors.newCachedThreadPool(new ThreadFactory() {
                                                           // Shared by every manager because the pool is
                                                           // static; a cached pool starts a new thread whenever
                                                           // no idle one is free.
                                                           @Override
                                                           public Thread newThread(Runnable r) {
                                                               Thread t = new Thread(r);
                                                               // Every pool thread gets the same name, and since no
                                                               // daemon flag is set each thread inherits it from
                                                               // the thread that creates it.
                                                               t.setName("ConfigClientWorker-Thread");
                                                               return t;
                                                           }
                                                       });

    /**
     * 工作任务
     */
    private ConfigClientWorker                  configClientWork = new ConfigClientWorker(this);

    /**
     * 获取config客户端工作
     *
     * @return configClientWork
     */
    public ConfigClientWorker getConfigClientWork() {
        return configClientWork;
    }

    /**
     * config客户端工作执行
     */
    private void executeConfigClientWork() {
        // Passes this manager's own worker, which was built with a reference to this manager, to
        // the shared pool.
        workerPool.execute(this.configClientWork);
    }

    /**
     * Without a center, center stays null, so the address server is asked for its plain list; env
     * becomes "DEFAULT_ENV", or e.g. "DEFAULT_ENV-abc" for metadata "abc".
     */
    public ServerListManager(String instanceMetaStr) {
        executeConfigClientWork();
        this.isFixed = false;
        this.isStarted = false;
        env = "DEFAULT_ENV";
        this.instanceMetaStr = instanceMetaStr;
        if (StringUtils.isNotBlank(this.instanceMetaStr)) {
            env = env + "-" + this.instanceMetaStr;
        }
        this.connectionProxy = new ConnectionProxy(this);
    }

    /**
     * Instantiates a new Server list manager.
     */
    public ServerListManager(String center, String instanceMetaStr) {
        executeConfigClientWork();
        // The center selects which address server list is queried and also becomes env, e.g.
        // center "hz" with metadata "x" gives "hz-x".
        this.center = center;
        this.isFixed = false;
        this.isStarted = false;
        env = center;
        this.instanceMetaStr = instanceMetaStr;
        if (StringUtils.isNotBlank(this.instanceMetaStr)) {
            env = env + "-" + this.instanceMetaStr;
        }
        this.connectionProxy = new ConnectionProxy(this);
    }

    /**
     * 初始化环境
     */
    public ServerListManager(List<String> fixed, String instanceMetaStr) {
        executeConfigClientWork();
        this.isFixed = true;
        // Marking the list fixed and started makes start() return at once, so no address server is
        // ever contacted.
        this.isStarted = true;
        // env is the list's toString form, e.g. "[a, b]", with "-metadata" appended when given.
        env = fixed.toString();
        this.instanceMetaStr = instanceMetaStr;
        if (StringUtils.isNotBlank(this.instanceMetaStr)) {
            env = env + "-" + this.instanceMetaStr;
        }
        // 配置服务器集群地址
        this.serverUrls = new ArrayList<String>(fixed);
        this.connectionProxy = new ConnectionProxy(this);
    }

    /**
     * 开始获取服务列表，每隔30秒获取一次
     */
    public void start() {
        // 配置服务器列表已经开始或已固定
        if (isStarted || isFixed) {
            return;
        } else {
            // 尝试3次获取完成ConfigServer地址列表
            for (int i = 0; i < 3 && this.serverUrls.isEmpty(); ++i) {
                // Runs the task on the caller's thread with no pause between tries; the loop ends
                // as soon as any fetch leaves the list non-empty.
                new GetServerListTask().run();
            }
            // 空地址列表
            if (this.serverUrls.isEmpty()) {
                // 未设置CS.NOSERVER.NOEXIT时退出JVM
                if (!Boolean.getBoolean("CS.NOSERVER.NOEXIT")) {
                    log.error("%s", "########## cannot get serverlist, so exit jvm env=" + env);
                    new ConfigClientException("Env-error", "cannot get serverlist, so exit jvm env=" + env)
                        .printStackTrace();
                    // Boolean.getBoolean is true only when the system property equals "true"
                    // ignoring case, so any other value or no value ends the JVM here with status
                    // 0.
                    System.exit(0);
                } else {
                    // With the property set, start goes on and still schedules the periodic
                    // refresh despite having no servers.
                    log.error("%s",
                        "########## cannot get serverlist, should exit jvm, but jvm args CS.NOSERVER.NOEXIT=true env="
                                + env);
                }
            }
            // 启动定时获取ConfigServer地址列表：每隔30秒获取一次
            ConfigClientTimerService.timer.scheduleWithFixedDelay(new GetServerListTask(), 0, 30, TimeUnit.SECONDS);
            // The scheduled task has zero initial delay, so it fetches once more right away even
            // after a successful synchronous fetch.
            this.isStarted = true;
        }

    }

    /**
     * 获取代理连接
     */
    Connection getConnection() {
        // Null when the proxy has no client yet, otherwise whatever connection that client
        // currently holds.
        return null == this.connectionProxy.client ? null : this.connectionProxy.client.getConnection();
    }

    /**
     * 获取服务地址列表任务
     */
    class GetServerListTask implements Runnable {
        public void run() {
            try {
                // Catching every exception matters because scheduleWithFixedDelay drops all later
                // runs once a run throws.
                updateIfChanged(getApacheServerList());
            } catch (Exception e) {
                log.error("%s", "[serverlist] failed to get serverlist, " + e.toString(), e);
            }
        }
    }

    /**
     * 获取Server Urls列表
     */
    List<String> getServerUrls() {
        // 返回服务器列表
        return new ArrayList<String>(serverUrls);
    }

    /**
     * 获取服务地址迭代器
     */
    public Iterator<ConfigServerURL> iterator() {
        // 配置的ConfigServer地址空 - log.error
        if (serverUrls.isEmpty()) {
            // Only logs; an iterator over the empty list is still returned.
            log.error("%s", "[serverlist] No server address defined!");
        }
        // Updates assign a new list instead of changing serverUrls in place, so later refreshes do
        // not alter the list handed over here.
        return new ServerAddressIterator(serverUrls);
    }

    /**
     * 地址更新
     *
     * @param newList     新地址列表
     */
    private void updateIfChanged(List<String> newList) {
        // 新地址为空，警告
        if (newList.isEmpty()) {
            // Every failed fetch returns an empty list, so this check keeps the last known
            // addresses instead of wiping them.
            log.warn("[serverlist] get empty serverlist from apache.");
            return;
        }
        // 地址列表完全相等，无需更新
        if (serverUrls.equals(newList)) {
            // List equality depends on order, so the same servers in a different order count as a
            // change.
            return;
        }
        // 获取新ConfigServer地址
        this.serverUrls = new ArrayList<String>(newList);
        // cache serverlist
        CachePersist.save("com.taobao.config.serverlist", null, this.serverUrls, env);

        // 当前连接不在新地址列表中-关闭连接
        Connection connection = this.getConnection();
        // The proxy's connection is closed only when its remote address is not found, by equals,
        // among the new entries.
        if (connection != null && !this.serverUrls.contains(connection.getRemoteAddress())) {
            //close client
            this.connectionProxy.close();
            log.warn("[close-connection] when serverlist updated." + connection);
        }
        // Unlike the proxy, the worker's connection is closed on every real change of the list.
        this.configClientWork.closeConnection();
        log.warn("[serverlist] updated to " + this.serverUrls + "domain="
                + ConfigClientSetting.getAddressServerDomain() + ":" + ConfigClientSetting.getAddressServerPort());
    }

    public List<String> queryServerlist() {
        // Fetches a fresh list for the caller without updating serverUrls or touching connections.
        return getApacheServerList();
    }

    /**
     * ConfigServer集群地址
     *
     * @return ConfigServer集群地址
     */
    public static String addressServerUrl(String center) {
        String domain = ConfigClientSetting.getAddressServerDomain() + ":" + ConfigClientSetting.getAddressServerPort();
        String url = "http://" + domain + "/configserver/serverlist";
        // The comparison is case-sensitive; e.g. center "hz" gives
        // ".../configserver/serverlist-hz?nofix=1", while null, "default" and "DEFAULT_ENV" keep
        // the plain path.
        if (center != null && !center.equals("default") && !center.equals("DEFAULT_ENV")) {
            url = url + "-" + center + "?nofix=1";
        }
        return url;
    }

    /**
     * 获取 ConfigServer服务器列表
     *
     * @param center diamond当前服务center
     * @return ConfigServer服务器列表
     */
    public static List<String> getServerListByAs(String center) {
        String url = addressServerUrl(center);
        try {
            HttpResult httpResult = HttpUtils.invokeURL(url);
            if (HttpURLConnection.HTTP_OK == httpResult.code) {
                // Only HTTP 200 yields data, returned as the response body split into lines.
                return HttpUtils.httpResultLines(httpResult);
            } else if (HttpURLConnection.HTTP_NOT_FOUND == httpResult.code) {
                // A 404 is logged as a sign that the center value is not recognized.
                log.error(
                    "%s",
                    "[serverlist] failed to get serverlist from " + url + ", error code " + httpResult.code
                            + " Cause by IllegalCenter set as  " + center);
                return Collections.emptyList();
            } else {
                log.error("%s", "[serverlist] failed to get serverlist from " + url + ", error code " + httpResult.code);
                return Collections.emptyList();
            }

        } catch (IOException e) {
            log.warn("[serverlist] exception, " + url + ", " + e.toString(), e);
            // I/O failures are only warned about, and the caller gets an empty list just as for
            // bad status codes.
            return Collections.emptyList();
        }
    }

    /**
     * 从地址服务器获取服务列表
     */
    List<String> getApacheServerList() {
        // Uses this manager's center, which is null when built without one.
        return getServerListByAs(center);
    }

    /**
     * 增加发布计数
     */
    public void incrementPubCount() {
        this.pubCount.incrementAndGet();
    }

    /**
     * 减少发布计数
     */
    public void decrementPubCount() {
        // No lower bound is kept, so extra decrements drive the count below zero.
        this.pubCount.decrementAndGet();
    }

    /**
     * 发布计数超出上限
     */
    public boolean pubCountOverflow() {
        // The limit itself already counts as overflow, e.g. with maxPubCountPerConn 100 a count of
        // 100 returns true.
        return pubCount.get() >= ConfigClientPerfCtrl.maxPubCountPerConn;
    }

    /**
     * 订阅计数超出上限
     */
    public boolean subCountOverflow() {
        // Same rule as for publishing: a count equal to maxSubCountPerConn already returns true.
        return subCount.get() >= ConfigClientPerfCtrl.maxSubCountPerConn;
    }

    /**
     * 增加订阅计数
     */
    public void incrementSubCount() {
        this.subCount.incrementAndGet();
    }

    /**
     * 减少订阅计数
     */
    public void decrementSubCount() {
        this.subCount.decrementAndGet();
    }

    public String getConnectionsStatus() {
        // Gives env and the proxy's reconnect value joined by "|".
        return env + "|" + this.connectionProxy.getReConnected();
    }

    public String getCenter() {
        return center;
    }

    public String getEnv() {
        return env;
    }

    @Override
    public String toString() {
        // Any exception while appending is swallowed, so the text stops at the last part that
        // succeeded.
        StringBuffer stringBuffer = new StringBuffer();
        try {
            stringBuffer.append("env=" + env);
            stringBuffer.append(",serverUrls=" + serverUrls.toString());
            stringBuffer.append(",pubCount=" + pubCount.get());
            stringBuffer.append(",subCount=" + subCount.get());
            stringBuffer.append(",reConnected=" + this.connectionProxy.getReConnected());
            Connection connection = this.getConnection();
            if (connection != null) {
                stringBuffer.append(",connection=" + connection);
            }
        } catch (Exception ignored) {
        }
        return stringBuffer.toString();
    }
}
