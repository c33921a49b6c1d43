/*
 * Subscribes to a data ID and delivers pushed data to registered observers. The constructor builds
 * the registration request and fills the volatile RevisedData snapshot from the CachePersist local
 * copies with an uninitialized revision, preferring meta-grouped data to a plain list. It then
 * signals the worker, and while enabled addPackage sends the request plus capability attributes.
 * update replaces the snapshot, counts a data push and passes the subscriber to
 * ConfigClientNotifier; setWeightValue counts weight changes. signalObservers dispatches to each
 * observer by type, using the push counters to decide whether data or weight changed since the
 * last signal. setDataObserver replays the current snapshot to a newly added observer at once.
 */
package com.taobao.config.client;

import com.taobao.config.client.bean.InstanceMetaData;
import com.taobao.config.client.bean.ObserverData;
import com.taobao.config.client.exception.ExcEventDispatch;
import com.taobao.config.client.exception.ExcListener;
import com.taobao.config.client.exception.ExcRole;
import com.taobao.config.client.utils.AttributeUtils;
import com.taobao.config.client.utils.MapUtils;
import com.taobao.config.client.utils.StringUtils;
import com.taobao.config.common.Revision;
import com.taobao.config.common.protocol.AttributeElement;
import com.taobao.config.common.protocol.ProtocolPackage;
import com.taobao.config.common.protocol.SubscriberRegReqPacket;
import com.taobao.middleware.logger.Logger;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class DefaultSubscriber extends DefaultDataClient implements
		Subscriber {

	// ctor

	public DefaultSubscriber(SubscriberRegistration registration) {
		super(registration);

		// Unlike the publisher, the datum ID is passed as is, with no generated fallback.
		this.regRequest = new SubscriberRegReqPacket(registration.getDataId(),
				registration.getClientId(), registration.getDatumId());
		for (Map.Entry<String, Serializable> attribute : registration
				.getAllAttributes()) {
			this.regRequest.setAttribute(attribute.getKey(),
					attribute.getValue());
		}
		// Copy-on-write lets signalObservers iterate without locking while setDataObserver adds
		// observers.
		this.observers = new CopyOnWriteArrayList<SubscriberDataObserver>();
		// Both caches are looked up by data ID, group and the server manager's env. The plain list
		// is used only when the meta-grouped map is empty.
		List<Object> initial = CachePersist.initialData(getDataId(),
				getRegistration().getGroup(), serverMgr.getEnv());

		Map<String, List<ObserverData>> initialWithMeta = CachePersist
				.initialDataWithMeta(getDataId(), getRegistration().getGroup(),
						serverMgr.getEnv());

		if (!MapUtils.isEmptyValue(initialWithMeta)) {
			// UNINITIALIZED_REVISION marks the snapshot as locally cached, which setDataObserver
			// checks before calling onInitialLocalData.
			this.data = new RevisedData(Revision.UNINITIALIZED_REVISION,
					initialWithMeta);
            log.info("[init-subscriber] " + this
                    + ", initial dataWithMeta, dataMsg=" + getDataMsg(initialWithMeta));
        } else if(null != initial && !initial.isEmpty()){
            this.data = new RevisedData(initial, Revision.UNINITIALIZED_REVISION);
            log.info("[init-subscriber] " + this
                    + ", initial data, dataSize=" + initial.size());
        }
        else {
            // With no cache, data holds a RevisedData with null contents rather than null, so the
            // other methods can dereference data without a null check.
            this.data = new RevisedData(null,
                    Revision.UNINITIALIZED_REVISION, null);
            log.info("[init-subscriber] " + "no init data file. " + this);
        }
        serverMgr.incrementSubCount();
		// Wakes the worker so that addPackage sends the registration.
		signalWorker();
	}

	public synchronized void unregister() {
		// Unlike the publisher, unregister changes no revision and sends no signal; addPackage
		// simply stops adding the request once the subscriber is disabled.
		boolean unregister = super.setDisable();
		if (unregister) {
			serverMgr.decrementSubCount();
		}
	}

	/**
	 * Once set, nothing sets it back to false.
	 */
	public volatile boolean isExistSubMetaDataObserver = false;

	@Override
	public synchronized void setDataObserver(SubscriberDataObserver observer) {
		// Adding the same observer twice stores it once, but the replay below runs again.
		observers.addIfAbsent(observer);

		//若此 observer 是 SubMetaDataObserver 的实例对象，并且订阅的数据带有 meta 数据，则马上通知此 observer 的 handleDataWithMeta 方法
		if(observer instanceof SubMetaDataObserver){
			isExistSubMetaDataObserver = true;

			// Meta observers get the meta groups here whether or not a plain list exists.
			if(null != data.getObserverDataGroups()){
				((SubMetaDataObserver)observer).handleDataWithMeta(this.getDataId(), data.getObserverDataGroups());
			}
		}

		// Replay is chosen by type in this order. For example, a NewDataObserver that subscribes
		// while the cached snapshot is still uninitialized gets onInitialLocalData instead of
		// handleData, and a SubMetaDataObserver gets nothing here because it was handled above.
		if (null != data.getData()) {
			if (observer instanceof SubscriberDataObserver.NewDataObserver
					&& data.getRevision().equals(
					Revision.UNINITIALIZED_REVISION)) { // 初始数据
				((SubscriberDataObserver.NewDataObserver) observer).onInitialLocalData(data.getData());
			} else if(observer instanceof WeightDataObserver) {
				// Observers get a read-only view of the current weight map, not a copy.
				Map<String, Double> readOnlyMapView = Collections.unmodifiableMap(weightValue);
				((WeightDataObserver) observer).handleData(getDataId(), data.getData(), readOnlyMapView);
			} else if(observer instanceof SubWeightDataObserver) {
				((SubWeightDataObserver) observer).handleData(getDataId(), data.getData());
			} else if (observer instanceof SubMetaDataObserver) {
				//do nothing，其他地方会通知，此处不处理
			} else {
				observer.handleData(this.getDataId(), data.getData());
			}
		}
	}

    /**
     * Replaced as a whole by setWeightValue rather than modified in place; it starts empty.
     */
    private volatile Map<String,Double> weightValue = new HashMap<String, Double>(0);

    public Map<String, Double> getWeightValue() {
        return weightValue;
    }

    public boolean setWeightValue(Map<String, Double> weightValue) {
        // An equal map is neither stored nor counted. A changed one is stored by reference, counts
        // a weight push and returns true, but does not itself notify observers.
        if (!this.weightValue.equals(weightValue)) {
            this.weightPushCount.incrementAndGet();
            this.weightValue = weightValue;
            return true;
        }
        return false;
    }

    @Override
    @Deprecated
	public SubscriberDataObserver getDataObserver() {
		// Returns only the first observer added, or null when there is none.
		return observers.isEmpty() ? null : observers.get(0);
	}

	@Override
	public synchronized Subscription getSubscription() {
		// Each call registers a fresh DefaultSubscription, which gets the current snapshot
		// immediately through setDataObserver.
		DefaultSubscription observer = new DefaultSubscription();
		setDataObserver(observer);
		return observer;
	}

	/**
	 * 返回不可修改的内存地址
	 * @see {@link #getData()}
	 */
	@Override
	public List<Object> peekData() {
		// Returns a read-only view of the current snapshot's list, or null when there is no data
		// or wrapping fails.
		if (this.data.getData() == null) {
			return null;
		}
		try {
			return Collections.unmodifiableList(this.data.getData());
		} catch (Throwable t) {
			return null;
		}
	}

	public Map<String, List<ObserverData>> peekDataWithMeta() {
		if (this.data.getObserverDataGroups() == null) {
			return null;
		}
		try {
			return Collections.unmodifiableMap(this.data.getObserverDataGroups());
		} catch (Throwable t) {
			return null;
		}
	}

	@Override
	ServerListManager initServerManager() {
		// The server list is chosen as in the publisher: a non-blank !Center first, then !Server,
		// then the default.
		String server = (String) registration.getLocalAttribute("!Server");
		String center = (String) registration.getLocalAttribute("!Center");
		InstanceMetaData instanceMetaData = registration.getInstanceMetaData();
		if (StringUtils.isNotBlank(center)) {
			return ServerListManagerFactory.getServerListManager("!Center",
					center, "pub", instanceMetaData);
		} else if (StringUtils.isNotBlank(server)) {
			return ServerListManagerFactory.getServerListManager("!Server",
					server, "pub", instanceMetaData);
		} else {
			return ServerListManagerFactory.getDefaultServerListManager("pub",
					instanceMetaData);
		}
	}

	@Override
	public SubscriberRegistration getRegistration() {
		return (SubscriberRegistration) registration;
	}

	@Override
	synchronized boolean isSynchronized() {
		// Subscribers send no acknowledged revisions, so being enabled and registered is enough.
		return (isEnable() && isRegistered());
	}

	@Override
	public void addPackage(ProtocolPackage packagee) {
		// While enabled, the registration request and attributes are added to every package,
		// whether registered or not; subscribers send no data element.
		if(!cleanUpIfNecessary()) {
			if(isEnable()) {
				// setInstanceMetaInPackage
				InstanceMetaData instanceMetaData = registration.getInstanceMetaData();
				AttributeUtils.setInstanceMetaInPackage(packagee, instanceMetaData);
				
				packagee.addElement(regRequest);
				// Capability flags named after the features this client accepts.
				packagee.addElement(new AttributeElement("!Tenant", "true"));
				packagee.addElement(new AttributeElement("!ZIP", "true"));
				packagee.addElement(new AttributeElement("!Weight", "true")); // old weight
				packagee.addElement(new AttributeElement("!Lang", "java"));
				packagee.addElement(new AttributeElement("!Version", LocalConfigInfo.getVersion()));
				packagee.addElement(new AttributeElement("!SingleWeight", "true")); // single weight
				packagee.addElement(new AttributeElement("!MetaDataGroup", "true"));
				log.info("[Deliver] " + registration);
			}
		}
	}

	public void update(Revision revision, List<Object> datas, Map<String, List<ObserverData>> observerDatas) {
		// Pushes that arrive after unregister are dropped before the snapshot or counters change.
		if (this.isDisable()) {
            return;
        }

        int size = 0;
        // The meta form is used only when the list is null and meta data is present; otherwise the
        // list form is used, even when both are null.
        if(null ==datas && null != observerDatas) {
            data = new RevisedData(revision, observerDatas);
            size = null == observerDatas ? 0 : observerDatas.size();
        } else {
            data = new RevisedData(datas, revision);
            size = null == datas ? 0 : datas.size();
        }

        if(null ==datas && null != observerDatas) {
            log.info("########## [subscriber-update] " + this + ", dataWithMeta revision="
                    + data.getRevision() + ", observerDatas=" + getDataMsg(observerDatas));
        } else {
            log.info("########## [subscriber-update] " + this + ", revision="
                    + data.getRevision() + ", count=" + size);
        }
		// Counted before notifying, so the next signalObservers sees a pending data push.
		dataPushCount.incrementAndGet();
		notifyObServer();
	}

	public void notifyObServer() {
		// Disabled subscribers never reach the notifier.
		if (this.isEnable()) {
			ConfigClientNotifier.notify(this);
		} else {
			log.error("s%",
					"[subscriber] disable subscriber received push data.");
		}
	}

    private AtomicInteger dataPushCount = new AtomicInteger();
    private AtomicInteger weightPushCount = new AtomicInteger();

	void signalObservers() {
		// With an empty snapshot nothing is logged or dispatched, and the push counters are left
		// for the next signal.
		if(data.getData() == null && data.getObserverDataGroups() == null){
			return;
		}

		List<Object> readOnlyDataView = null;
		boolean isDataNotNull = data.getData() != null;
		boolean isObserverDataNotNull = data.getObserverDataGroups() != null;
		if(isDataNotNull) {
			readOnlyDataView = Collections.unmodifiableList(data.getData());
		}
		Map<String, Double> readOnlyWeightMapView = Collections.unmodifiableMap(weightValue);
		
		// log
        StringBuilder notifierLogSb = new StringBuilder();
        notifierLogSb.append("[Notifier] " + "Notify " + this.toString() + ", rev=" + data.getRevision());
        notifierLogSb.append(", dataPushCount=" + dataPushCount);
        notifierLogSb.append(", weightPushCount=" + weightPushCount);
        notifierLogSb.append(", observers.size=" + observers.size());
        notifierLogSb.append(isDataNotNull? "" : "data is null");
        notifierLogSb.append(isObserverDataNotNull? "" : "ObserverData is null");
        // Both counters are read and reset once per signal, before dispatch. For example, three
        // updates before one signal yield a single isDataPush of true, and a following signal with
        // no new push delivers nothing to SubWeight or SubMeta observers.
        boolean isDataPush = isNeedDataPushAndClear();
        boolean isWeightPush = isNeedWeightPushAndClear();
        notifierLogSb.append(", isDataPush=" + isDataPush);
        notifierLogSb.append(", isWeightPush=" + isWeightPush);
        log.info(notifierLogSb.toString());
		
		
		// notify
		for (SubscriberDataObserver observer : observers) {
			try {
				// A WeightDataObserver gets data and weights on every signal that has a list,
				// whether or not a push is pending.
				if (observer instanceof WeightDataObserver && isDataNotNull) {
                    ((WeightDataObserver)observer).handleData(
                            this.getDataId(), readOnlyDataView, readOnlyWeightMapView);
                }
				// SubWeightDataObserver gets data only when a data push is pending and weights
				// only when a weight push is pending.
				if(observer instanceof SubWeightDataObserver) {
					if(isDataPush && isDataNotNull) {
                        log.info("[Notifier-data-detail] " + "Notify " + this.toString() + ", rev=" + data.getRevision()
                                 + ",size=" + (data.getData() != null ? String.valueOf(data.getData().size()) :
                                "null"));
                        observer.handleData(this.getDataId(), Collections.unmodifiableList(data.getData()));
                    }
					if(isWeightPush) {
                        log.info("[Notifier-weight-detail] " + "Notify " + this.toString() + ", rev=" + data.getRevision()
                                 + ",size=" + (weightValue != null ? String.valueOf(weightValue.size()) : "null"));
                        ((SubWeightDataObserver)observer).handleWeight(this.getDataId(),
                                Collections.unmodifiableMap(weightValue));
                    }
                }
				// Meta observers are called only when meta groups exist and a data push is
				// pending.
				if(observer instanceof SubMetaDataObserver && isObserverDataNotNull) {
					if (isDataPush) {
						Map<String, List<ObserverData>> observerDataMap = Collections
								.unmodifiableMap(data.getObserverDataGroups());
						String dataDetailMsg = getDataMsg(observerDataMap);
						log.info("[Notifier-dataGroup-detail] " + "Notify " + this.toString()
								+ ", rev=" + data.getRevision() + ",dataDetailMsg=" + dataDetailMsg
                                + ",subIpGroups=" + getRegistration().getSubIpGroups());
						((SubMetaDataObserver) observer).handleDataWithMeta(this.getDataId(), observerDataMap);
					}
                } else {
					// Any observer that skipped the meta branch, including the weight kinds above,
					// gets the plain list here whenever it is non-null.
					if(isDataNotNull) {
                        observer.handleData(this.getDataId(), readOnlyDataView);
                    }
				}
			} catch (Throwable t) {
				log.warn("Exception in data observer of subscriber "
						+ registration.getClientName() + " for data "
						+ registration.getDataId() + ": ", t);
			}
		}
	}

	/**
	 * Renders each group as its name and list size. For example, {g1:[a,b], g2:null} gives
	 * "[(g1,2)(g2,null)]", and a null map gives "[null]".
	 */
	private String getDataMsg(Map<String, List<ObserverData>> observerDataMap) {
		StringBuilder dataDetailMsg = new StringBuilder("[");
		if(observerDataMap != null) {
			for(Map.Entry<String, List<ObserverData>> entry: observerDataMap.entrySet()) {
				String ipGroup = entry.getKey();
				List<ObserverData> observerDataList = entry.getValue();
				dataDetailMsg.append("(");
				dataDetailMsg.append(ipGroup);
				dataDetailMsg.append(",");
				dataDetailMsg.append(observerDataList != null ? observerDataList.size() : "null");
				dataDetailMsg.append(")");
			}
		} else {
			dataDetailMsg.append("null");
		}
		dataDetailMsg.append("]");
		return dataDetailMsg.toString();
	}

	/**
	 * Returns true and resets the counter when at least one push arrived since the last call.
	 */
	private boolean isNeedDataPushAndClear() {
		boolean isDataPush = false;
        if(dataPushCount.get() > 0) {
            dataPushCount.getAndSet(0);
            isDataPush = true;
        }
		return isDataPush;
	}
	
	private boolean isNeedWeightPushAndClear() {
		boolean isWeightPush = false;
        if(weightPushCount.get() > 0) {
            weightPushCount.getAndSet(0);
            isWeightPush = true;
        }
		return isWeightPush;
	}

	public Revision revision() {
		// Stays UNINITIALIZED_REVISION until the first update arrives.
		return data.getRevision();
	}

	public int dataSize() {
		return data.getData() == null ? 0 : data.getData().size();
	}

	@Override
	public String toString() {
		return "Subscriber (" + registration.getDataId() + ", "
				+ registration.getGroup() + ", " + getClientId() + ", " +
                (getRegistration().getSubIpGroups() != null ? getRegistration().getSubIpGroups() : null) + ")";
	}


	public List<Object> getData() {
		return this.data.getData();
	}

	public Map<String, List<ObserverData>> getObserverDataGroups() {
		return this.data.getObserverDataGroups();
	}

	// logger

	protected static final Logger log = ConfigClientLogger
			.getLogger(DefaultSubscriber.class);

	// private field

	private final SubscriberRegReqPacket regRequest;

	/**
	 * Replaced as a whole by update and never null after the constructor, so readers see one
	 * consistent snapshot.
	 */
	private volatile RevisedData data;

	/**
	 * Shared with the notifier's dispatch and appended to by setDataObserver.
	 */
	protected final CopyOnWriteArrayList<SubscriberDataObserver> observers;

	@Override
	public void addExcListener(ExcListener listener) {
		ExcEventDispatch.addListener(getRegistration().getDataId(), getRegistration().getGroup(), getRegistration().getTenant(),
				ExcRole.SUB, listener);
	}

}
