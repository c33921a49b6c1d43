/*
 * Stand-in for the middleware logging library, which no registry serves: only the members the
 * client calls. Every logger writes through java.util.logging to one file, middleware.log, in
 * LoggerHelper.getLogpath().
 */
package com.taobao.middleware.logger;

import com.taobao.middleware.logger.support.LoggerHelper;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.SimpleFormatter;

public class LoggerFactory {
    private static Handler handler;

    public static Logger getLogger(Class<?> clazz) {
        java.util.logging.Logger logger = java.util.logging.Logger.getLogger(clazz.getName());
        Handler fileHandler = fileHandler();
        if (fileHandler != null) {
            logger.removeHandler(fileHandler);
            logger.addHandler(fileHandler);
            logger.setUseParentHandlers(false);
        }
        return new Logger(logger);
    }

    /**
     * Null when the log folder cannot be written; the loggers then keep the console handler.
     */
    private static synchronized Handler fileHandler() {
        if (handler == null) {
            try {
                File dir = new File(LoggerHelper.getLogpath());
                dir.mkdirs();
                handler = new FileHandler(new File(dir, "middleware.log").getPath(), true);
                handler.setFormatter(new SimpleFormatter());
            } catch (IOException e) {
                System.err.println("cannot open the log file in " + LoggerHelper.getLogpath() + ": " + e);
            }
        }
        return handler;
    }
}
