/*
 * Holds a redirect target as host, port and an optional local string, tagged ELEMENT_REDIRECT;
 * every field has a setter, so the target can be changed after construction.
 */
package com.taobao.config.common.protocol;

import com.taobao.middleware.logger.Logger;
import com.taobao.middleware.logger.LoggerFactory;

/**
 * 
 * 重定向地址
 * 
 */
public class ConnectionRedirectElement implements ProtocolElement {

	/** Logger */
	static final Logger log = LoggerFactory
			.getLogger(ConnectionRedirectElement.class);
	private static final long serialVersionUID = 1L;
	private String host;
	private int port;
	private String local;

	/**
	 * This form leaves local null.
	 */
	public ConnectionRedirectElement(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public ConnectionRedirectElement(String host, int port, String local) {
		this.host = host;
		this.port = port;
		this.local = local;
	}

	@Override
	public ProtocolElementUid uid() {
		return ProtocolElementUid.ELEMENT_REDIRECT;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getLocal() {
		return local;
	}

	public void setLocal(String local) {
		this.local = local;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

}
