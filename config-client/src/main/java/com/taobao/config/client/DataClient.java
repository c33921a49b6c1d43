/*
 * Declares what a config data client exposes: its registration, a non-null data id, and exception
 * listeners.
 */
package com.taobao.config.client;

import com.taobao.config.client.exception.ExcListener;

interface DataClient extends ConfigClient {
	DataClientRegistration getRegistration();

	/**
	 * @return Never null.
	 */
	String getDataId();

	void addExcListener(ExcListener excListener);

}
