/*
 * Stand-in for the middleware logging library, which no registry serves: only the members the
 * client calls, handed on to java.util.logging. The first argument of error() is an error code,
 * written before the message; it is never used as a format.
 */
package com.taobao.middleware.logger;

import java.util.logging.Level;

public class Logger {
    private final java.util.logging.Logger delegate;

    Logger(java.util.logging.Logger delegate) {
        this.delegate = delegate;
    }

    public boolean isDebugEnabled() {
        return delegate.isLoggable(Level.FINE);
    }

    public void debug(String msg) {
        log(Level.FINE, msg, null);
    }

    public void info(String msg) {
        log(Level.INFO, msg, null);
    }

    /**
     * Each "{}" in the format takes the next argument, in order.
     */
    public void info(String format, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(format, from, at).append(arg);
            from = at + 2;
        }
        log(Level.INFO, sb.append(format.substring(from)).toString(), null);
    }

    public void warn(String msg) {
        log(Level.WARNING, msg, null);
    }

    public void warn(String msg, Throwable t) {
        log(Level.WARNING, msg, t);
    }

    public void error(String code, String msg) {
        log(Level.SEVERE, code + " " + msg, null);
    }

    public void error(String code, String msg, Throwable t) {
        log(Level.SEVERE, code + " " + msg, t);
    }

    private void log(Level level, String msg, Throwable t) {
        if (delegate.isLoggable(level)) {
            delegate.logp(level, delegate.getName(), null, msg, t);
        }
    }
}
