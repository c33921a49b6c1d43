/*
 * Publishes one serializable datum under a data ID and tracks whether the server has acknowledged
 * its latest version. publish checks the datum and passes it to doPublish, which stores it,
 * advances the revision and signals the worker. addPackage then fills an outgoing package with the
 * registration request (until registered), attributes and a data element carrying the current
 * revision. handleDataResult reads the server's reply and either records it in ackedRevision or,
 * after unregister, removes the publisher from PublisherRegistrar. isDone and isSynchronized both
 * compare revision with ackedRevision, and every method that changes that state is synchronized.
 */
package com.taobao.config.client;

import com.taobao.config.client.bean.InstanceMetaData;
import com.taobao.config.client.exception.ExcEvent;
import com.taobao.config.client.exception.ExcEventDispatch;
import com.taobao.config.client.exception.ExcListener;
import com.taobao.config.client.exception.ExcRole;
import com.taobao.config.client.exception.ExcType;
import com.taobao.config.client.utils.AttributeUtils;
import com.taobao.config.client.utils.StringUtils;
import com.taobao.config.common.ErrorType;
import com.taobao.config.common.Revision;
import com.taobao.config.common.protocol.AttributeElement;
import com.taobao.config.common.protocol.ProtocolPackage;
import com.taobao.config.common.protocol.PublisherDataElement;
import com.taobao.config.common.protocol.PublisherRegReqPacket;
import com.taobao.config.common.protocol.UserDataResultElement;
import com.taobao.middleware.logger.Logger;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

public class DefaultPublisher<T extends Serializable> extends DefaultDataClient
		implements Publisher<T> {

	/**
	 * Built once in the constructor and added to packages only while the publisher is not yet
	 * registered.
	 */
	private final PublisherRegReqPacket regRequest;

	/**
	 * Latest datum given to doPublish, read by addPackage when it builds the data element.
	 */
	private volatile Object data = null;

	/**
	 * Advanced on every publish and on unregister. It starts at initialRevision, so a publisher
	 * that has never published still counts as synchronized.
	 */
	private volatile Revision revision = initialRevision;
	/**
	 * Highest revision the server has confirmed; only synchronized methods read or write it.
	 */
	private Revision ackedRevision = initialRevision;
	/**
	 * Taken from the !Center local attribute, else !Server, else "default"; it is used only in
	 * logs, getEnv and toString.
	 */
	private final String env;

	private static final Logger log = ConfigClientLogger
			.getLogger(DefaultPublisher.class);
	/**
	 * Static fields are initialized before any instance exists, so the instance fields above can
	 * start from this value even though it is declared later.
	 */
	private static final Revision initialRevision = new Revision(1L);

	@Override
	public void publish(T datum) {
		// Null is rejected before any state changes.
		if (null == datum) {
			throw new IllegalArgumentException("cannot publish null");
		}
		// Once unregistered, a publisher stays disabled and cannot publish again.
		if (isDisable()) {
			throw new IllegalStateException(
					"Unregistered publisher cannot be reused.");
		}

		// test datum is Serializable
		try {
			// Writing to a stream that discards every byte makes a non-serializable datum fail
			// here, in the caller, before the revision changes.
			new ObjectOutputStream(new OutputStream() {
				@Override
				public void write(int b) throws IOException {
					// discard
				}
			}).writeObject(datum);
		} catch (IOException e) {
			throw new RuntimeException("Not serializable datum", e);
		}

		// Only plain Strings get the length limit; other datum types are sent whatever their size.
		if (datum.getClass() == String.class) {
			String tmp = (String) datum;
			if (tmp != null
					&& tmp.length() > ConfigClientPerfCtrl.dataContentLengthMax) {
				throw new IllegalArgumentException(
						"publisher content length bigger than "
								+ ConfigClientPerfCtrl.dataContentLengthMax
								+ " :" + tmp);
			}
		}

		doPublish(datum);
	}

	/**
	 * Synchronized so that data and revision change together with respect to addPackage and
	 * handleDataResult.
	 */
	private synchronized void doPublish(Object datum) {
		data = datum;
		revision = revision.getUpdatedRevision();
		String dataId = getDataId();
		String publisherId = getClientId();
		if (datum == null) {
			log.info("[Publish] " + dataId + " (rev." + revision + ", by "
					+ publisherId + "): (" + "NULL" + ")");
		} else {
			log.info("[Publish] " + "dataId=" + dataId + ", clientId="
					+ publisherId + ", datumId=" + registration.getDatumId()
					+ ", tenant=" + registration.getTenant() + ", rev="
					+ revision.getRevision() + ", env=" + env);
		}
		// Sending happens later through the worker's call to addPackage, so publish returns before
		// any acknowledgement; isDone reports when one has arrived.
		signalWorker();
	}

	@Override
	public PublisherRegistration<T> getRegistration() {
		// The constructor only accepts a PublisherRegistration<T>, so this unchecked cast holds.
		return (PublisherRegistration<T>) this.registration;
	}

	// ctor

	DefaultPublisher(PublisherRegistration<T> registration) {
		super(registration);
		// !Center wins over !Server, the same precedence that initServerManager uses.
		Object center = registration.getLocalAttribute("!Center");
		Object server = registration.getLocalAttribute("!Server");
		if (center != null) {
			env = (String) center;
		} else if (server != null) {
			env = (String) server;
		} else {
			env = "default";
		}
		String datumId = registration.getDatumId();
		// Without a datum ID, a random UUID goes into the request packet only;
		// registration.getDatumId() still returns null in the logs.
		this.regRequest = new PublisherRegReqPacket(registration.getDataId(),
				registration.getClientId(), datumId != null ? datumId : UUID
						.randomUUID().toString());
		// Attributes are copied into the request only here, at construction.
		for (Map.Entry<String, Serializable> attribute : registration
				.getAllAttributes()) {
			this.regRequest.setAttribute(attribute.getKey(),
					attribute.getValue());
		}
		// Balanced by the single decrement in unregister, which runs only when setDisable
		// succeeds.
		serverMgr.incrementPubCount();
	}

	public synchronized void unregister() {
		if (super.setDisable()) {
			// The new revision turns the unregister into a version that needs acknowledgement.
			// Once an ack for exactly this revision arrives while disabled, handleDataResult
			// removes the publisher.
			revision = revision.getUpdatedRevision();
			serverMgr.decrementPubCount();
			signalWorker();
		}
	}

	public synchronized Revision revision() {
		return revision;
	}

	/**
	 * Replaces the revision without touching ackedRevision, so isDone then depends on whether the
	 * new value equals the acknowledged one.
	 */
	public synchronized void setRevision(Revision revision) {
		this.revision = revision;
	}

	public synchronized boolean isDone() {
		// Done means registered and the server has confirmed the very revision last published or
		// unregistered.
		return isRegistered() && ackedRevision.equals(revision);
	}

	@Override
	ServerListManager initServerManager() {
		// Blank values are skipped here, while the constructor's env choice only tests for null.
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
	synchronized boolean isSynchronized() {
		// There are two synchronized states: enabled, unregistered and nothing published yet, or
		// enabled, registered and the latest revision acknowledged.
		return (isEnable() && !isRegistered() && revision.equals(initialRevision))
				|| (isEnable() && isRegistered() && revision.equals(ackedRevision));
	}

	@Override
	public synchronized void addPackage(ProtocolPackage packagee) {
		// When cleanUpIfNecessary returns true, this publisher adds nothing to the package.
		if (cleanUpIfNecessary()) {
			return;
		}
		// The registration request travels with every package until registration is confirmed.
		if (!isRegistered()) {
			packagee.addElement(regRequest);
			log.info("[Deliver] " + registration);
		}
		packagee.addElement(new AttributeElement("!Lang", "java"));
		packagee.addElement(new AttributeElement("!Version",
				LocalConfigInfo.getVersion()));

		// setInstanceMetaInPackage
		InstanceMetaData instanceMetaData = registration.getInstanceMetaData();
		AttributeUtils.setInstanceMetaInPackage(packagee, instanceMetaData);

		String dataId = registration.getDataId();
		String publisherId = registration.getClientId();
		PublisherDataElement element = new PublisherDataElement(dataId,
				publisherId, revision);
		// After unregister the element is sent with no data but with the advanced revision, which
		// is how the removal reaches the server.
		if (!isDisable()) {
			element.addData(Arrays.asList(data));
		}
		// Marks the element as needing an acknowledgement, the reply that handleDataResult checks
		// against revision.
		element.needAck = true;

		packagee.addElement(new AttributeElement("!Tenant", "true"));
		packagee.addElement(new AttributeElement("!MetaDataGroup", "true"));
		packagee.addElement(element);
		log.info("[Deliver] data. " + "dataId=" + dataId + ", clientId="
				+ publisherId + ", datumId=" + registration.getDatumId()
				+ ",tenant=" + getRegistration().getTenant() + ", rev="
				+ revision + ", env=" + env + (isDisable() ? ", unregister" : ""));
	}

	public synchronized void handleDataResult(UserDataResultElement element) {
		String message = null;

		// Results that arrive before registration are logged and dropped, leaving ackedRevision
		// unchanged.
		if (isNotRegistered()) {
			message = "[Publish-error] Received result of data not yet registered!";
			log.error("%s", message);
			return;
		}

		String myDataId = getDataId();
		if (!element.dataId.equals(myDataId)) {
			message = "[Publish-error] Data ID of received user data result does not match with the publisher! ("
					+ element.dataId + " != " + myDataId + ")";
			log.error("%s", message);
			return;
		}

		Revision receivedRevision = element.revision;

		if (null != element.error) {
			// An authentication failure drops the publisher from the registrar and raises a
			// PUB_PERMISSION event; ackedRevision is left unchanged.
			if (ErrorType.SPAS_VERIFY_FAILURE.getIdentifyCode().equals(
					element.error.getMessage())) {
				PublisherRegistrar.remove(this);
				String errorMessage = "[Publish or unregister error] spas-authentication-failed!"
						+ " dataId:" + myDataId + " group:"
						+ getRegistration().getGroup() + " erorr:"
						+ element.error + " receivedRevision:"
						+ receivedRevision + " tenant:"
						+ getRegistration().getTenant();
				log.error("%s", errorMessage);
				ExcEventDispatch.fireEvent(new ExcEvent(getRegistration()
						.getDataId(), getRegistration().getGroup(),
						getRegistration().getTenant(), ExcType.PUB_PERMISSION,
						errorMessage));
			} else {
				message = "[Publish-error] " + "Data " + myDataId + "("
						+ receivedRevision + ") published by " + getClientId()
						+ " is refused with error: " + element.error;
				log.error("%s", message);
				// Any other error is reported as a disconnect and an UKNOWN event. Because
				// ackedRevision is not updated, isDone stays false.
				onServerDisconnected();
				ExcEventDispatch.fireEvent(new ExcEvent(getRegistration()
						.getDataId(), getRegistration().getGroup(),
						getRegistration().getTenant(), ExcType.UKNOWN, message));
			}
			return;
		}

		// Only replies within ackedRevision ≤ received ≤ revision are accepted. A reply newer than
		// anything published, or older than what was already acknowledged, is ignored.
		if (receivedRevision.isNewerThan(revision)) {
			log.warn("[Publish-error] " + myDataId + ", recvRev."
					+ receivedRevision + " > " + "rev." + revision);
			return;
		} else if (receivedRevision.isOlderThan(ackedRevision)) {
			log.warn("[Publish-error] " + myDataId + ", recvRev."
					+ receivedRevision + " < " + "ackRev." + ackedRevision);
			return;
		}

		// Only the ack for the unregister revision itself removes the publisher; an older ack that
		// arrives after unregister takes the publish-ok branch.
		if (isDisable() && receivedRevision.equals(revision)) {
			// after unregister data
			PublisherRegistrar.remove(this);
			log.info("[unregister-ok] " + "dataId=" + myDataId + ", clientId="
					+ getClientId() + ",tenant="
					+ getRegistration().getTenant() + ", env=" + env);
		} else {
			log.info("[Publish-ok] " + "dataId=" + myDataId + ", clientId="
					+ getClientId() + ", datumId="
					+ registration.getDatumId() + ",tenant="
					+ getRegistration().getTenant() + ", rev="
					+ receivedRevision + ", env=" + env);
		}
		// Set in both branches; once it equals revision, isDone and isSynchronized become true.
		ackedRevision = receivedRevision;
	}

	public String getEnv() {
		return env;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Publisher (" + getClientId() + " for " + getDataId() + ")");
		sb.append("Tenant:" + registration.getTenant());
		String group = registration.getGroup();
		if (group != null) {
			sb.append(" in group " + group);
		}
		sb.append(" in env " + env);
		return sb.toString();
	}

	@Override
	public void addExcListener(ExcListener listener) {
		ExcEventDispatch.addListener(getRegistration().getDataId(), getRegistration().getGroup(), getRegistration().getTenant(),
				ExcRole.PUB, listener);
	}

}
