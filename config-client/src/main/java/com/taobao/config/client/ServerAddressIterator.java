/*
 * Turns address strings into ConfigServerURL objects, skips any whose constructor throws, shuffles
 * the rest and iterates over them read-only.
 */
package com.taobao.config.client;

import com.taobao.config.common.ConfigServerURL;
import com.taobao.middleware.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

class ServerAddressIterator implements Iterator<ConfigServerURL> {
    /**
     * The logger is registered under ServerListManager, so parse errors appear in that logger's
     * output.
     */
    final static Logger log = ConfigClientLogger.getLogger(ServerListManager.class);

    final List<ConfigServerURL> sorted = new ArrayList<ConfigServerURL>();
    final Iterator<ConfigServerURL> iter;

    /**
     * 
     * @param source List of server addresses; invalid ones are skipped and the rest shuffled
     */
    public ServerAddressIterator(List<String> source) {
        for (String address : source) {
            try {
                // A bad address is logged and skipped, so a list where every address is bad yields
                // an iterator that is empty from the start.
                sorted.add(new ConfigServerURL(address));
            } catch (Exception e) {
                log.error("%s", "serverAddressIP:" + address + " error on new ConfigServerURL, ignore this ip", e);
            }
        }
        // The shuffle gives a different order on each construction, which spreads clients across
        // the servers.
        Collections.shuffle(sorted);
        iter = sorted.iterator();
    }

    @Override
    public boolean hasNext() {
        return iter.hasNext();
    }

    @Override
    public ConfigServerURL next() {
        return iter.next();
    }

    @Override
    public void remove() {
        // Removal is blocked so callers cannot change the internal list.
        throw new UnsupportedOperationException();
    }
}
