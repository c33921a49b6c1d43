package com.taobao.config.client;

import com.taobao.middleware.logger.Logger;
import com.taobao.middleware.logger.LoggerFactory;

/**
 * The loggers of the config client.
 */
public class ConfigClientLogger {
    private static final Logger log = LoggerFactory.getLogger(ConfigClientLogger.class);

    public static Logger getLogger(Class<?> clazz) {
        return LoggerFactory.getLogger(clazz);
    }

    public static Logger getLog() {
        return log;
    }

    /**
     * The logger of the service status dump.
     */
    static Logger getStatusLogger() {
        return LoggerFactory.getLogger(DumpServiceStatus.class);
    }
}
