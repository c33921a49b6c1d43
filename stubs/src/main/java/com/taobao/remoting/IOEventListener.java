/*
 * Stand-in for the remoting library, which no registry serves: told when a connection opens and
 * when it closes, from either side.
 */
package com.taobao.remoting;

public interface IOEventListener {
    void connected(Connection connection);

    void closed(Connection connection);
}
