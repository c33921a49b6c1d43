/*
 * Hands a publish-result element to the publisher registered under its client id, which processes
 * it through handleDataResult. Elements lacking a client id or revision are logged as protocol
 * errors and dropped.
 */
package com.taobao.config.client.processor;

import com.taobao.config.client.DefaultPublisher;
import com.taobao.config.client.PublisherRegistrar;
import com.taobao.config.common.protocol.ProtocolElement;
import com.taobao.config.common.protocol.ProtocolPackage;
import com.taobao.config.common.protocol.UserDataResultElement;

/**
 * 处理UserDataResultElement协议包
 *  发布接口回调处理结果
 *
 */
public class UserDataResultElementProcessor extends ProtocolElementProcessor {

	@Override
	void process(final ProtocolElement input, ProtocolPackage pp) {
		final UserDataResultElement element = (UserDataResultElement) input;

		final String clientId = element.clientId;

		if (clientId == null || element.revision == null) {
			log.error("%s", "[Protocol] Protocol error in parsing UserDataElement!");
			return;
		}

		DefaultPublisher<?> client = PublisherRegistrar.find(clientId);
		// When no publisher is registered for the id, for example after it was unregistered, the
		// result is discarded without a log.
		if (null != client) {
			client.handleDataResult(element);
		}
	}
}
