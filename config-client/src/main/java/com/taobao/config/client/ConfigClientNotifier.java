/*
 * Queues subscribers for one shared NotifierThread, started when the class loads, so notification
 * runs asynchronously off the caller's thread.
 */
package com.taobao.config.client;

/**
 * {@link ConfigClientNotifier}<br>
 * 通知订阅者（交给通知线程异步处理）
 * 
 *
 */
final class ConfigClientNotifier {
	static void notify(DefaultSubscriber subscriber) {
		notifierThread.queue.offer(subscriber);
	}

	static final NotifierThread notifierThread;
	static {
		notifierThread = new NotifierThread();
		notifierThread.start();
	}
}
