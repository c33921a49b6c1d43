/*
 * Stand-in for the remoting library, which no registry serves: the entry point of its client side.
 */
package com.taobao.remoting;

public class Remoting {
    private static final ClientManager clientManager = new ClientManager();

    public static ClientManager clientMgr() {
        return clientManager;
    }
}
