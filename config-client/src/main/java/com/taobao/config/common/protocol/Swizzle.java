/*
 * Holds either a live object or its Java-serialized bytes, so a payload can be passed on without
 * its classes being loaded until extract is called. Its own serialized form is a tag byte, a
 * length and the bytes, so the object always travels as bytes. extract turns the bytes back into
 * an object, reading them through FILTER, and object2bytes keeps both forms side by side.
 */
package com.taobao.config.common.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.io.StreamCorruptedException;

/**
 * Class Swizzle is a transparent wrapping object that holds an object or its
 * Java-serialized bytes.
 * 
 */

public class Swizzle implements Serializable {
	/**
	 * Non-null means the payload is held in serialized form; isInBytes tests only this.
	 */
	private byte[] bytes;
	/**
	 * Format tag; extract accepts only SERIALIZED_BY_JAVA, which is 1.
	 */
	private int serialization;
	private Object object;
	static final int SERIALIZED_BY_JAVA = 1;
	/**
	 * Bytes come from the peer, so only the JDK's value and collection classes are read back,
	 * with the classes that the system property configclient.serialFilter admits (an
	 * ObjectInputFilter pattern, such as "com.example.*").
	 */
	private static final ObjectInputFilter FILTER = ObjectInputFilter.Config.createFilter(System
			.getProperty("configclient.serialFilter", "") + ";java.lang.*;java.util.*;java.math.*;!*");

	public Swizzle(Object object) {
		this.object = object;
	}

	/**
	 * The object stays null until extract decodes these bytes.
	 */
	public Swizzle(byte[] bytes) {
		this.bytes = bytes;
		this.serialization = SERIALIZED_BY_JAVA;
	}

	public Object extract() throws IOException, ClassNotFoundException,
			InvalidClassException, StreamCorruptedException,
			OptionalDataException {
		// While bytes are present each call decodes them again and replaces object, since the
		// bytes are never cleared.
		if (isInBytes()) {
			ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
			if (serialization == SERIALIZED_BY_JAVA) {
				ObjectInputStream input = new ObjectInputStream(bis);
				// The filter must be set before any read; its patterns are matched left to right,
				// so the final !* rejects every class the earlier patterns did not admit.
				input.setObjectInputFilter(FILTER);
				object = input.readObject();
			} else {
				// Any other tag is refused, including the 0 that SwizzleDecoder leaves when the
				// serialization key is absent.
				throw new IOException("Unsupported serialization type: "
						+ serialization);
			}
		}
		return object;
	}

	public boolean isInBytes() {
		return (bytes != null);
	}

	public Object getObject() {
		return object;
	}

	/**
	 * Serializes the object into bytes once and keeps both; if writing fails the trace is printed
	 * and this is returned still without bytes.
	 */
	public Swizzle object2bytes() {
		if (!isInBytes()) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream javaos = null;
			try {
				javaos = new ObjectOutputStream(bos);
				javaos.writeObject(object);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				return this;
			} finally {
				try {
					javaos.close();
				} catch (IOException e) {
				}
			}
			bytes = bos.toByteArray();
			serialization = SERIALIZED_BY_JAVA;
		}
		return this;
	}

	private void readObject(java.io.ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		// Reads the tag byte, the length and exactly that many bytes, matching writeObject; object
		// stays null until extract.
		serialization = in.readByte();
		int size = in.readInt();
		bytes = new byte[size];
		in.readFully(bytes);
	}

	private void writeObject(java.io.ObjectOutputStream out) throws IOException {
		// Both branches write tag, length, bytes, so a receiver always gets the byte form.
		if (isInBytes()) {
			out.writeByte(serialization);
			out.writeInt(bytes.length);
			out.write(bytes);
		} else {
			// An object-only instance is encoded here without storing the bytes back into it.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream javaos = new ObjectOutputStream(bos);
			try {
				javaos.writeObject(object);
			} finally {
				try {
					javaos.close();
				} catch (IOException e) {
				}
			}
			out.writeByte(SERIALIZED_BY_JAVA);
			out.writeInt(bos.size());
			out.write(bos.toByteArray());
		}
	}

	private static final long serialVersionUID = 1;
}
