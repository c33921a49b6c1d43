/*
 * Stand-in for the middleware logging library, which no registry serves: only the members the
 * client calls. The log folder is the system property "logger.path", or ~/logs.
 */
package com.taobao.middleware.logger.support;

import java.io.File;

public class LoggerHelper {
    public static String getLogpath() {
        String path = System.getProperty("logger.path", System.getProperty("user.home") + File.separator + "logs");
        return path.endsWith(File.separator) ? path : path + File.separator;
    }
}
