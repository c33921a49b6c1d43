/*
 * Carries one named attribute and its serializable value as a protocol element tagged
 * ELEMENT_ATTRIBUTE. The string constants are the attribute names this code defines, each starting
 * with '!'. Custom readObject and writeObject make its Java serialized form just the name followed
 * by the value.
 */
package com.taobao.config.common.protocol;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public final class AttributeElement implements ProtocolElement {
	/**
	 * Public and mutable; getName and getValue only read these fields.
	 */
	public String name;
	public Serializable value;
	public static final String ATTRIBUTE_GROUP = "!Group";
	public static final String ATTRIBUTE_TENANT = "!Tenant";
	public static final String ATTRIBUTE_SCOPE = "!Scope";

	public static final String ATTRIBUTE_IPGROUP = "!IpGroup";

	public static final String ATTRIBUTE_SUB_IPGROUPS = "!SubIpGroups";

	public static final String ATTRIBUTE_MACHINEGROUP = "!MachineGroup";

	public static final String ATTRIBUTE_SITE = "!Site";

	public static final String ATTRIBUTE_UNIT = "!Unit";

	public static final String ATTRIBUTE_PERSISTENCY = "!Persist";

	public static final String ATTRIBUTE_REGISTRANT_TRACK = "!RegistrantTrack";

	public static final String ATTRIBUTE_ZIP = "!ZIP";

	public static final String ATTRIBUTE_APP = "!APP";

	public static final String ATTRIBUTE_WEIGHT = "!Weight";
    
    public static final String ATTRIBUTE_SINGLE_WEIGHT = "!SingleWeight";

	public static final String ATTRIBUTE_METADATA_GROUP = "!MetaDataGroup";

	public static final String LANG = "!Lang";

	public static final String VERSION = "!Version";
	public static final String ATTRIBUTE_SPAS_ACCESSKEY = "!SpasAccessKey";


	public AttributeElement(String name, Serializable value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return this.name;
	}

	public Object getValue() {
		return this.value;
	}

	/**
	 * Reads name then value in the order writeObject writes them, turning a wrongly typed entry
	 * into a ProtocolException instead of a ClassCastException.
	 */
	private void readObject(java.io.ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		try {
			name = (String) in.readObject();
		} catch (java.lang.ClassCastException cce) {
			throw new ProtocolException("Attribute name is not a string.");
		}
		try {
			value = (Serializable) in.readObject();
		} catch (java.lang.ClassCastException cce) {
			throw new ProtocolException("Attribute value is not serializable.");
		}
	}

	/**
	 * The order here must match readObject: name first, then value.
	 */
	private void writeObject(java.io.ObjectOutputStream out) throws IOException {
		out.writeObject(name);
		out.writeObject(value);
	}

    @Override
    public ProtocolElementUid uid() {
        return ProtocolElementUid.ELEMENT_ATTRIBUTE;
    }

	private static final long serialVersionUID = 1L;
}
