package com.taobao.config.common;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Parses remoting://host:port?query addresses of config servers. Such a URL only names a server:
 * the remoting layer connects to it, so it cannot be opened as a stream.
 */
class RemotingURLHandler extends URLStreamHandler {
    private static final int DEFAULT_PORT = 9600;

    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        throw new IOException("remoting URLs are not opened as streams: " + u);
    }

    @Override
    protected int getDefaultPort() {
        return DEFAULT_PORT;
    }

    void setQuery(URL u, String query) {
        setURL(u, u.getProtocol(), u.getHost(), u.getPort(), u.getAuthority(), u.getUserInfo(), u.getPath(),
            query, u.getRef());
    }
}
