/*
 * Delivers one pushed group-data element to its local subscribers. It decodes each ip group's
 * payload, gunzipping where the group is flagged, and pairs it with that group's metadata to build
 * ObserverData lists. It then resolves the target subscribers by client id. For each subscriber it
 * may first persist the map to the local cache, then either hands the map to update or, when the
 * package carries a "!SpasAccessKey" attribute, logs and fires a permission exception event
 * instead. A decompression IOException, or a null dataId, revision or group map, ends the push
 * before any cache save or subscriber update.
 */
package com.taobao.config.client.processor;

import com.taobao.config.client.CachePersist;
import com.taobao.config.client.ConfigClientSetting;
import com.taobao.config.client.DefaultSubscriber;
import com.taobao.config.client.SubscriberRegistrar;
import com.taobao.config.client.bean.ObserverData;
import com.taobao.config.client.exception.ExcEvent;
import com.taobao.config.client.exception.ExcEventDispatch;
import com.taobao.config.client.exception.ExcType;
import com.taobao.config.client.utils.ObserverDataUtils;
import com.taobao.config.client.utils.ZipUtil;
import com.taobao.config.common.Revision;
import com.taobao.config.common.protocol.AttributeElement;
import com.taobao.config.common.protocol.ProtocolElement;
import com.taobao.config.common.protocol.ProtocolPackage;
import com.taobao.config.common.protocol.UserDataGroupElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * 处理UserDataGroupElement协议包
 * 接收服务端返回的数据，并处理
 *
 */
public class UserDataGroupElementProcessor extends ProtocolElementProcessor {
	/** 日志输出的Data采样截取长度 */
	private final static int DATUM_LOG_TRUNCATION_SIZE = 256;

	@Override
	void process(final ProtocolElement input, final ProtocolPackage pp) {
		final UserDataGroupElement dataGroupElement = (UserDataGroupElement) input;

		final String dataId = dataGroupElement.dataId;
		final Revision revision = dataGroupElement.revision;
		// Client ids are resolved before the payload is decoded; a null or empty id list falls
		// back to every subscriber registered locally for this dataId.
		final String[] clientIds = processClientId(dataGroupElement.clientIds, dataId);
		Map<String, List<ObserverData>> dataGroup = null;
		try {
			dataGroup = getDataList(dataId, revision, dataGroupElement);
		} catch (IOException e) {
			// 如果解压缩发生异常,则只打日志退出
			log.error(
					"%s", "[GroupData-received] but zip format error, dataId=" + dataGroupElement.dataId + ", clientIds="
							+ dataGroupElement.clientIds);
			// Returning here means no group of this push reaches any subscriber, even groups that
			// decoded fine, and nothing is cached.
			return;
		}
		if (revision == null || dataId == null || dataGroup == null) {
			log.error("%s", "[Protocol] Protocol error in parsing UserDataGroupElement!");
			return;
		}

		final List<DefaultSubscriber> subscribers = getSubscribers(clientIds, dataId);

		// 判断权限信息
		boolean isSpasAccesss = checkProtocolElement(pp);

		for (final DefaultSubscriber subscriber : subscribers) {
			// The cache is written only when both the no-persist and the timer-persist settings
			// are off. It is written once per subscriber with that subscriber's own group, tenant
			// and env, and before the permission check, so a push rejected below is still cached.
			if (!ConfigClientSetting.isNotCachePersist() && !ConfigClientSetting.isTimerCachePersist()) {
				CachePersist.save(dataId, subscriber.getRegistration().getGroup(), subscriber.getRegistration()
				    .getTenant(), dataGroup, subscriber.getServerListManager().getEnv());
			}
			// A permission failure is reported per subscriber, with the event keyed by that
			// subscriber's registration rather than by the pushed dataId.
			if (!isSpasAccesss) {
				final String errorMessage = "[GroupData-received] spas-authentication-failed! dataId:" + dataId
						+ " revision:" + revision;
				log.error("%s", errorMessage);
				ExcEventDispatch.fireEvent(new ExcEvent(subscriber.getRegistration().getDataId(), subscriber
				    .getRegistration().getGroup(), subscriber.getRegistration().getTenant(),
				    ExcType.SUB_PERMISSION, errorMessage));
			} else {
				subscriber.update(revision, null, dataGroup);
			}
		}
	}

	/**
	 * Scans every element of the whole package, not just this one, and returns false as soon as
	 * any AttributeElement is named "!SpasAccessKey"; a package with no such attribute, including
	 * an empty one, counts as permitted.
	 */
	private boolean checkProtocolElement(final ProtocolPackage pp) {
		boolean isSpasAccesss = true;
		for (final ProtocolElement elementItem : pp) {
			if (elementItem instanceof AttributeElement) {
				final AttributeElement attriItem = (AttributeElement) elementItem;
				if (attriItem.getName().equals("!SpasAccessKey")) {
					isSpasAccesss = false;
				}

			}
		}
		return isSpasAccesss;
	}

	/**
	 * Returns subscribers in client-id order, skipping null or empty ids and ids that cannot be
	 * found; the list may be empty, in which case process delivers nothing.
	 */
	private List<DefaultSubscriber> getSubscribers(final String[] clientIds, final String dataId) {
		final List<DefaultSubscriber> subscribers = new ArrayList<DefaultSubscriber>();
		for (final String clientId : clientIds) {
			if (clientId == null || clientId.length() <= 0) {
				log.error("%s", "[Protocol] Null or empty client ID in UserDataGroupElement.");
				continue;
			}
			DefaultSubscriber subscriber = null;
			// 重试3次
			for (int failCount = 0; null == subscriber && failCount < 3; failCount++) {
				// 如果客户端调用其unregister方法后，本地订阅者注册表可能已经注销，此时会查找对应的订阅者失败
				subscriber = SubscriberRegistrar.find(clientId);
				if (null == subscriber) {
					try {
						Thread.sleep(10);
					} catch (final Exception e) {
						log.error("%s", e.toString(), e);
					}
				}
			}
			if (null == subscriber) {
				log.warn("########## [GroupData-subscriber-not-found] (DataID: " + dataId + ", ClientID:" + clientId
						+ ")");
			}
			else {
        subscribers.add(subscriber);
      }
		}
		return subscribers;
	}

	/**
	 * An empty array is treated the same as null. When no subscriber is registered for the dataId,
	 * the result is an empty array rather than null.
	 */
	private String[] processClientId(String[] clientIds, final String dataId) {
		if (clientIds != null && clientIds.length == 0) {
			log.error("%s", "[Protocol] Empty client ID list in UserDataElement, try searching clients locally.");
			clientIds = null;
		}
		if (clientIds == null) {
			final List<DefaultSubscriber> subscribers = SubscriberRegistrar.findByDataId(dataId);
			clientIds = new String[subscribers.size()];
			int i = 0;
			for (final DefaultSubscriber subscriber : subscribers) {
				clientIds[i++] = subscriber.getClientId();
			}
		}
		return clientIds;
	}

	/**
	 * Works in two passes. The first decodes each group and totals the actual item count against
	 * the server-reported count. The second pairs each group's items with its metadata. Every
	 * input group keeps its key; when its data or metadata is null it maps to an empty list.
	 * Example: group A is gzipped with 3 items and reported as 3, and group B is plain with 2
	 * items and reported as 3. Then dataSize is 5, reportedDataSize is 6, and the mismatch is
	 * logged.
	 */
	private Map<String/* ipgroup */, List<ObserverData>> getDataList(final String dataId, final Revision revision,
			final UserDataGroupElement userDataGroupElement) throws IOException {
		final Map<String/* ipgroup */, List<Object>> ipGroupDataMap = userDataGroupElement.getActualData();
		final Map<String/* ipgroup */, Boolean> ipGroupIsGzip = userDataGroupElement.getIpGroupisGzipMap();

		Map<String/* ipgroup */, Integer> ipGroupDataSizeMap = userDataGroupElement.ipGroupDataSize;
		int reportedDataSize = 0;
		int dataSize = 0;

		Map<String, List<Object>> allData = new HashMap<String, List<Object>>();
		for (Entry<String, List<Object>> entry : ipGroupDataMap.entrySet()) {
			List<Object> data = null;
			String key = entry.getKey();
			List<Object> ipGroupData = entry.getValue();
			Boolean isGzip = ipGroupIsGzip.get(key);
			// A group with no entry in the gzip map is treated as uncompressed.
			if (isGzip != null && isGzip) {
				try {
					// An IOException from any single group propagates to process and aborts the
					// entire push.
					data = ZipUtil.getPushDataFromZipContent(ipGroupData);
				} catch (IOException e) {
					// 解压发生异常时,向客户端抛出,不向下继续处理
					throw e;
				}
			} else {
				data = ipGroupData;
			}
			if (data != null) {
				dataSize += data.size();
			}
			// Groups without a reported size add 0 to the reported total.
			if (ipGroupDataSizeMap != null) {
				Integer reDataSize = ipGroupDataSizeMap.get(key);
				if (reDataSize != null) {
					reportedDataSize += reDataSize;
				}
			}
			allData.put(key, data);
		}

		Map<String, List<ObserverData>> resultData = new HashMap<String, List<ObserverData>>();
		for (Entry<String, List<Object>> entry : allData.entrySet()) {
			String key = entry.getKey();
			List<Object> datas = entry.getValue();

			List<Map<String, String>> metaData = userDataGroupElement.getIpGroupBaseData(key);
			List<ObserverData> observerDataList = new ArrayList<ObserverData>();
			if (datas != null && metaData != null) {
				// A size mismatch is only logged; how unequal lists are paired is left to
				// ObserverDataUtils.
				if (datas.size() != metaData.size()) {
					log.info("UserDataGroupElementProcessor datas.size(" + datas.size() + ") != metaData.size("
							+ metaData.size() + "),dataId=" + dataId + ", ipgroup=" + key);
				}
				observerDataList = ObserverDataUtils.getObserverData(datas, metaData);
			}
			resultData.put(key, observerDataList);
		}

		// push日志
		if (resultData == null || dataSize < 1) {
			log.info("[Data-received] (ID: " + dataId + ", Revision: " + revision + ", Empty)");
			return resultData;
		} else {
			if (dataSize != reportedDataSize) {
				// 上报数量与实际数量不一致时，可能有无法解析或损坏的数据被丢弃
				log.info("[Internal] Some unrecognized or corrupted data may be dropped. (Reported: "
						+ reportedDataSize + ", Actual: " + dataSize + "). ipGroupIsGzip=" + ipGroupIsGzip);
			}
			// The logged sample is the first element of the first non-empty group in HashMap
			// iteration order, so which group it comes from is unspecified.
			ObserverData observerData = null;
			for (Entry<String, List<ObserverData>> entry : resultData.entrySet()) {
				List<ObserverData> observerDataList = entry.getValue();
				if (observerDataList != null && observerDataList.size() > 0) {
					observerData = observerDataList.get(0);
					break;
				}
			}
			Object sample = observerData != null ? observerData.getData() : null;
			if (sample instanceof String) {
				String slug = (String) sample;
				// For example, a 300-character string is logged as its first 256 characters
				// followed by " ...".
				if (slug.length() > DATUM_LOG_TRUNCATION_SIZE) {
					slug = slug.substring(0, DATUM_LOG_TRUNCATION_SIZE) + " ...";
				}
				// Count here is the number of ip groups, not the number of items.
				log.info("[Data-received] (ID: " + dataId + ", Revision: " + revision + ", Count: "
						+ resultData.size() + ", ipGroupIsGzip=" + ipGroupIsGzip + ", String[0]: " + slug + ")");
				return resultData;
			} else {
				log.info("[Data-received] (ID: " + dataId + ", Revision: " + revision + ", Count: "
						+ resultData.size() + ", Class[0]: "
						+ (sample != null ? sample.getClass().getSimpleName() : null) + ")");
				return resultData;
			}
		}
	}
}
