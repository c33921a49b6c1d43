/*
 * Static diagnostic and control entry points over the client's global registries. Connection,
 * publisher and subscriber listings and per-subscriber data are rendered as JSON strings through
 * TransmitUtils. A health probe registers a temporary subscriber and waits for its first data
 * push. Two setters write a ConfigClientSetting flag and report whether it took. An env lookup
 * asks the address server over HTTP.
 */
package com.taobao.config.client.services;

import com.taobao.config.client.ConfigClientLogger;
import com.taobao.config.client.ConfigClientSetting;
import com.taobao.config.client.ConnectionProxy;
import com.taobao.config.client.DefaultPublisher;
import com.taobao.config.client.DefaultSubscriber;
import com.taobao.config.client.PublisherRegistrar;
import com.taobao.config.client.ServerListManager;
import com.taobao.config.client.Subscriber;
import com.taobao.config.client.SubscriberDataObserver;
import com.taobao.config.client.SubscriberRegistrar;
import com.taobao.config.client.SubscriberRegistration;
import com.taobao.config.client.exception.ConfigClientException;
import com.taobao.config.client.http.HttpResult;
import com.taobao.config.client.utils.HttpUtils;
import com.taobao.config.common.protocol.utils.TransmitUtils;
import com.taobao.middleware.logger.Logger;
import com.taobao.remoting.Connection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 客户端提供的方法
 * 
 * 
 */
public class ConfigClientService {

	final private static Logger log = ConfigClientLogger.getLogger(ConfigClientService.class);

	public static String getClientConnections() {
		List<String> connectionStrList = new ArrayList<String>();
		// Each key of ConnectionProxy.allConnection becomes one "localAddress:port
		// remoteAddress:port" string.
		for (Connection connection : ConnectionProxy.allConnection.keySet()) {
			String localAddress = connection.getClient().getConnection().getLocalAddress();
			int localPort = connection.getClient().getConnection().getLocalPort();
			String remoteAddress = connection.getClient().getConnection().getRemoteAddress();
			int remotePort = connection.getClient().getConnection().getRemotePort();
			connectionStrList.add(localAddress + ":" + localPort + " " + remoteAddress + ":" + remotePort);
		}
		return TransmitUtils.toJSON(connectionStrList);
	}

	public static String getAllPubInfo() {
		List<String> pubDataIds = new ArrayList<String>();
		for (DefaultPublisher<?> pub : PublisherRegistrar.AllPublishers()) {
			String dataId = pub.getRegistration().getDataId();
			String groupName = pub.getRegistration().getGroup();
			pubDataIds.add("DataId:" + dataId + " GroupName:" + groupName);
		}
		return TransmitUtils.toJSON(pubDataIds);
	}

	public static String getAllsubInfo() {
		List<String> subDataInfoList = new ArrayList<String>();
		for (Subscriber sub : SubscriberRegistrar.getSubs()) {
			subDataInfoList.add("DataId:" + sub.getRegistration().getDataId() + " GroupName:"
			    + sub.getRegistration().getGroup());
		}
		return TransmitUtils.toJSON(subDataInfoList);
	}

	public static String getSubData(String dataId, String groupName) {
		// Matching uses exact equality on both dataId and group and stops at the first match. With
		// no match the result is an empty string, not a JSON value, and the same holds for the two
		// lookups below.
		for (DefaultSubscriber sub : SubscriberRegistrar.AllDefaultSubs()) {
			if (sub.getRegistration().getDataId().equals(dataId)
			    && sub.getRegistration().getGroup().equals(groupName)) {
				return TransmitUtils.toJSON(sub.getData());
			}
		}
		return "";
	}

	public static String getSubObserverData(String dataId, String groupName) {
		for (DefaultSubscriber sub : SubscriberRegistrar.AllDefaultSubs()) {
			if (sub.getRegistration().getDataId().equals(dataId)
			    && sub.getRegistration().getGroup().equals(groupName)) {
				return TransmitUtils.toJsonFromMap(sub.getObserverDataGroups());
			}
		}
		return "";
	}

	public static String getWeightValue(String dataId, String groupName) {
		for (DefaultSubscriber sub : SubscriberRegistrar.AllDefaultSubs()) {
			if (sub.getRegistration().getDataId().equals(dataId)
			    && sub.getRegistration().getGroup().equals(groupName)) {
				return TransmitUtils.toJsonFromMap(sub.getWeightValue());
			}
		}
		return "";
	}

	/**
	 * Blocks the caller for up to 6 seconds. The result is UP only if handleData runs within that
	 * time; a timeout or an interrupt yields DOWN. The probe subscriber is unregistered in every
	 * case.
	 */
	public static String getHealthStatus() {
		final CountDownLatch latch = new CountDownLatch(1);
		boolean isSucceses = false;
		SubscriberRegistration subR = new SubscriberRegistration("ConfigClientHealthCheck", "ConfigClientHealthCheck");
		Subscriber sb = SubscriberRegistrar.register(subR);
		sb.setDataObserver(new SubscriberDataObserver.NewDataObserver() {

			// Local initial data does not release the latch, so only data delivered through
			// handleData counts toward UP.
			public void onInitialLocalData(List<Object> localData) {
			}

			public void handleData(String dataId, List<Object> datumList) {
				latch.countDown();
			}
		});
		try {
			isSucceses = latch.await(6000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		SubscriberRegistrar.unregister(sb);
		return isSucceses ? "UP" : "DOWN";
	}

	public static String getAllEnvServerlist() {
		Map<String, List<String>> datas = new HashMap<String, List<String>>();
		for (ServerListManager serverListManager : ConnectionProxy.allConnection.values()) {
			// The key is the address-server URL of each manager's center, so managers sharing a
			// center overwrite each other's entry and only the last one iterated remains.
			datas.put(ServerListManager.addressServerUrl(serverListManager.getCenter()),
			    serverListManager.queryServerlist());
		}
		return TransmitUtils.toJsonFromMap(datas);
	}

	/**
	 * 设置是否cache client对应的地址环境信息
	 * 
	 * @param isNoCache
	 * @return true成功,false失败
	 */
	public static boolean setNoCachePersist(final boolean isNoCache) {
		log.info("[ConfigClientService] setNoCachePersist set " + isNoCache);
		ConfigClientSetting.setNotCachePersist(isNoCache);
		// Reads the setting back after writing it, so true means the stored value now equals the
		// requested one.
		return isNoCache == ConfigClientSetting.isNotCachePersist();
	}

	/**
	 * 设置snapshot超过指定时间后是否滚动
	 */
	public static boolean setNotRollSnapshot(final boolean isNotRoll) {
		log.info("[ConfigClientService] setNotRollSnapshot set " + isNotRoll);
		ConfigClientSetting.setNotRollSnapshot(isNotRoll);
		return isNotRoll == ConfigClientSetting.isNotRollSnapshot();
	}

	/**
	 * 从地址服务获取ip对应的env
	 * 
	 * @param ip
	 * @return
	 */
	public static String getEnvByIp(final String ip) throws ConfigClientException {
		// The URL is built from the configured address-server domain and port, with the ip passed
		// as the clientIP query parameter.
		final String domain = ConfigClientSetting.getAddressServerDomain() + ":"
		    + ConfigClientSetting.getAddressServerPort();
		final String url = "http://" + domain + "/env?clientIP=" + ip;
		try {
			final HttpResult httpResult = HttpUtils.invokeURL(url);
			// Any status other than 200 is logged and raised as a ConfigClientException whose code
			// is the HTTP status as a string.
			if (HttpURLConnection.HTTP_OK != httpResult.code) {
				ConfigClientLogger.getLog().error(
				    "%s",
				    "[getEnvByIp] failed to get Env from " + url + ", error code " + httpResult.code);
				throw new ConfigClientException(String.valueOf(httpResult.code), "http invoke error code is"
				    + httpResult.code);
			}
			final List<String> envs = HttpUtils.httpResultLines(httpResult);
			if (envs == null || envs.isEmpty()) {
				ConfigClientLogger.getLog().warn("[getEnvByIp] empty exception, " + url);
				return "";
			}
			// Only the first line of the response is used; a null or empty line list returns an
			// empty string instead of throwing.
			return envs.get(0);
		} catch (final IOException e) {
			ConfigClientLogger.getLog().warn("[getEnvByIp] exception, " + url + ", " + e.toString(), e);
			// I/O failures are wrapped under the code "getEnvByIp-ioE" with the original exception
			// kept as the cause.
			throw new ConfigClientException("getEnvByIp-ioE", "http invoke error ", e);
		}
	}
}
