/*
 * Holds one data client's registration: a required data id, an optional datum id, and instance
 * metadata. It also keeps the group, scope and tenant as attributes of the parent registration,
 * each with a default when unset. Every registration takes a new instance id from a keeper shared
 * by the class, requested with the client name. Equality and hashing use only the data id and
 * datum id, so registrations with the same pair are equal whatever their group, scope, tenant or
 * instance id.
 */
package com.taobao.config.client;

import com.taobao.config.client.bean.InstanceMetaData;
import com.taobao.config.client.services.ConfigClientConstants;

/**
 * {@link DataClientRegistration}<br>
 * 数据客户端的注册信息
 * 
 *
 */
class DataClientRegistration extends ConfigClientRegistration {
	public String getDataId() {
		return dataId;
	}

	public String getDatumId() {
		return datumId;
	}

	public void setGroup(String group) {
		setAttribute("!Group", group);
	}

	public String getGroup() {
		String group = getStringAttribute("!Group");
		return null != group ? group : "DEFAULT_GROUP";
	}

	public void setScope(ConfigClientConstants.SCOPE scope) {
		setAttribute("!Scope", scope.toString());
	}

	public String getScope() {
		String scope = getStringAttribute("!Scope");
		// When no scope attribute is set, the global scope's string form is returned.
		return null != scope ? scope : ConfigClientConstants.SCOPE.global.toString();
	}

	public InstanceMetaData getInstanceMetaData() {
		return instanceMetaData;
	}

	public void setInstanceMetaData(InstanceMetaData instanceMetaData) {
		this.instanceMetaData = instanceMetaData;
	}

	public void setTenant(String tenant) {
		setAttribute("!Tenant", tenant);
	}

	public String getTenant() {
		String tenant = getStringAttribute("!Tenant");
		return null != tenant ? tenant : "DEFAULT_TENANT";
	}

	protected DataClientRegistration(String clientName, String dataId, String datumId) {
		super(clientName, instanceIdKeeper.getNewInstanceId(clientName));
		// Rejected here because hashCode and equals dereference dataId without a null check.
		if (dataId == null) {
			throw new IllegalArgumentException("dataId is null.");
		}
		this.dataId = dataId;
		this.datumId = datumId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + dataId.hashCode();
		// A null datum id contributes 0, which matches equals treating two null datum ids as
		// equal.
		result = prime * result + ((datumId == null) ? 0 : datumId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof DataClientRegistration))
			return false;
		DataClientRegistration other = (DataClientRegistration) obj;
		if (!dataId.equals(other.dataId))
			return false;
		if (datumId == null) {
			if (other.datumId != null)
				return false;
		} else if (!datumId.equals(other.datumId))
			return false;
		return true;
	}

	private static final InstanceIdKeeper instanceIdKeeper = new InstanceIdKeeper();
	private final String dataId;
	private final String datumId;
	private InstanceMetaData instanceMetaData;
}
