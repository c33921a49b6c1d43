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
        delegate.fine(msg);
    }

    public void info(String msg) {
        delegate.info(msg);
    }

    /**
     * Each "{}" in the format takes the next argument, in order.
     */
    public void info(String format, Object... args) {
        if (!delegate.isLoggable(Level.INFO)) {
            return;
        }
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
        delegate.info(sb.append(format.substring(from)).toString());
    }

    public void warn(String msg) {
        delegate.warning(msg);
    }

    public void warn(String msg, Throwable t) {
        delegate.log(Level.WARNING, msg, t);
    }

    public void error(String code, String msg) {
        delegate.severe(code + " " + msg);
    }

    public void error(String code, String msg, Throwable t) {
        delegate.log(Level.SEVERE, code + " " + msg, t);
    }
}
