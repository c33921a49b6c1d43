/*
 * Periodically writes a snapshot of client state to the status log. The class has one eagerly
 * created instance, and start() schedules a DumpWorker on the shared client timer: the first run
 * comes after 1 minute, and each later run comes 30 minutes after the previous one finishes. Each
 * run first checks a runtime switch in ConfigClientPerfCtrl. It then logs one pipe-separated line
 * per registered publisher and per subscriber, followed by connection status lines and server-list
 * detail. It ends with one summary line of counts. Publishers that are not synchronized and
 * subscribers holding no data are logged at error level, and the rest at info level.
 */
package com.taobao.config.client;

import com.taobao.middleware.logger.Logger;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public class DumpServiceStatus {

    private static Logger statusLogger = ConfigClientLogger.getStatusLogger();
    /**
     * Each record starts with its prefix and then a separator, so a publisher line reads like
     * "|cspublisher|dataId|group|env|true".
     */
    private static String PUBLISHER_PREFIX = "|cspublisher";
    private static String SUBSCRIBER_PREFIX = "|cssubscriber";
    private static String CONNECION_STATUS = "|csreconnected";
    private static final String MESSAGG_SEPARATOR = "|";

    /**
     * Built when the class loads, so getInstance never returns null and never creates a second
     * dumper.
     */
    private static DumpServiceStatus dumpServiceStatus = new DumpServiceStatus();

    public static DumpServiceStatus getInstance() {
        return dumpServiceStatus;
    }

    private DumpServiceStatus() {

    }

    /**
     * Each call schedules another worker, so calling start twice doubles the dumps.
     */
    public void start() {
        ConfigClientTimerService.timer.scheduleWithFixedDelay(new DumpWorker(), 1, 30, TimeUnit.MINUTES);
    }

    private class DumpWorker implements Runnable {
        public void run() {
            // The switch is read on every tick, so turning dumping off or on takes effect at the
            // next run without rescheduling.
            if (ConfigClientPerfCtrl.isDumpServiceStatus()) {
                try {
                    statusLogger.info("start dump service status... version=" + LocalConfigInfo.getVersion());
                    int pubCount = 0;
                    int synchronizedPubCount = 0;
                    int unsynchronizedPubCount = 0;
                    int subCount = 0;
                    int getAddressSubCount = 0;
                    int ungetAddressSubCount = 0;
                    Iterator<DefaultPublisher<?>> publisherIterator = PublisherRegistrar.publisherIterator();
                    while (publisherIterator.hasNext()) {
                        DefaultPublisher<?> defaultPublisher = publisherIterator.next();
                        StringBuffer sbBuffer = new StringBuffer(PUBLISHER_PREFIX).append(MESSAGG_SEPARATOR);
                        sbBuffer.append(defaultPublisher.getDataId()).append(MESSAGG_SEPARATOR);
                        sbBuffer.append(defaultPublisher.getRegistration().getGroup()).append(MESSAGG_SEPARATOR);
                        sbBuffer.append(defaultPublisher.getEnv()).append(MESSAGG_SEPARATOR);
                        // The last field is the sync flag, and it also picks the counter and log
                        // level, so pubCount always equals syncPubCount plus unSyncPubCount.
                        boolean isSynchronized = defaultPublisher.isSynchronized();
                        sbBuffer.append(isSynchronized);
                        if (isSynchronized) {
                            synchronizedPubCount++;
                            statusLogger.info(sbBuffer.toString());
                        } else {
                            unsynchronizedPubCount++;
                            statusLogger.error("", sbBuffer.toString());
                        }
                        pubCount++;
                    }

                    Iterator<DefaultSubscriber> subsriberIterator = SubscriberRegistrar.subscriberIterator();
                    while (subsriberIterator.hasNext()) {
                        DefaultSubscriber defaultSubscriber = subsriberIterator.next();
                        StringBuffer sbBuffer = new StringBuffer(SUBSCRIBER_PREFIX).append(MESSAGG_SEPARATOR);
                        sbBuffer.append(defaultSubscriber.getDataId()).append(MESSAGG_SEPARATOR);
                        sbBuffer.append(defaultSubscriber.getRegistration().getGroup()).append(MESSAGG_SEPARATOR);
                        // A subscriber counts as having an address only when dataSize is above
                        // zero, so a size of 0 lands in ungetAddressSubCount and the error log.
                        int dataSize = defaultSubscriber.dataSize();
                        sbBuffer.append(dataSize);
                        if (dataSize > 0) {
                            getAddressSubCount++;
                            statusLogger.info(sbBuffer.toString());
                        } else {
                            ungetAddressSubCount++;
                            statusLogger.error("", sbBuffer.toString());
                        }
                        subCount++;
                    }

                    statusLogger.info("multiConnections=" + ConfigClientPerfCtrl.isMultiConnections());
                    // Each connection status string is logged as "|csreconnected|" followed by the
                    // status text.
                    Iterator<String> iterator = ServerListManagerFactory.dumpConnectionStatus().iterator();
                    while (iterator.hasNext()) {
                        String connectionStatus = iterator.next();
                        StringBuffer sbBuffer = new StringBuffer(CONNECION_STATUS);
                        sbBuffer.append(MESSAGG_SEPARATOR);
                        sbBuffer.append(connectionStatus);
                        statusLogger.info(sbBuffer.toString());
                    }

                    statusLogger.info("multiConnections=" + ConfigClientPerfCtrl.isMultiConnections());
                    statusLogger.info(ServerListManagerFactory.dumpDetail());

                    // The summary comes last, so it is written only when every earlier step in
                    // this run succeeded.
                    statusLogger
                            .info(
                                    "dump service status: pubCount={},syncPubCount={},unSyncPubCount={},subCount={},getAddressSubCount={},unGetAddressSubCount={}",
                                    pubCount, synchronizedPubCount, unsynchronizedPubCount, subCount,
                                    getAddressSubCount, ungetAddressSubCount);
                } catch (Exception e) {
                    // This catch stops an exception from leaving run, which on a fixed-delay
                    // schedule would stop later runs. Counts gathered before the failure are not
                    // logged, and only the exception message is kept.
                    statusLogger.error("dump-status-error", e.getMessage());
                }
            }
        }
    }
}
