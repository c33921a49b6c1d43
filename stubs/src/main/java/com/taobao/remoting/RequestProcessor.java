/*
 * Stand-in for the remoting library, which no registry serves: handles a request that the peer
 * sent, chosen by the class of its payload. The answer goes back to a synchronous request.
 */
package com.taobao.remoting;

public interface RequestProcessor<T> {
    Object handleRequest(T request, Connection connection) throws Exception;
}
