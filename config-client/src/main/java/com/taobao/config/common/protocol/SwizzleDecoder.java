/*
 * Hessian deserializer that reads the two-entry map written by SwizzleEncoder into a Swizzle
 * holding only bytes, left for extract to decode later.
 */
package com.taobao.config.common.protocol;

import com.caucho.hessian.io.AbstractDeserializer;
import com.caucho.hessian.io.AbstractHessianInput;

import java.io.IOException;

class SwizzleDecoder extends AbstractDeserializer {

	@Override
	public Class getType() {
		return Swizzle.class;
	}

	@Override
	public Object readMap(AbstractHessianInput hin) throws IOException {
		int serialization = 0;
		byte[] bytes = null;
		// Reads two keys in either order; if one is absent, serialization stays 0 or bytes stays
		// null.
		for (int i = 0; i < 2; ++i) {
			String key = hin.readString();
			if ("serialization".equals(key)) {
				serialization = hin.readInt();
			} else if ("bytes".equals(key)) {
				bytes = hin.readBytes();
			}
		}
		hin.readMapEnd();
		// This constructor sets the tag to 1, so the reflected write below replaces it with the
		// decoded value.
		Swizzle swizzle = new Swizzle((byte[]) null);
		try {
			SwizzleCodec.f_bytes.set(swizzle, bytes);
			SwizzleCodec.f_serialization.set(swizzle, serialization);
		} catch (Exception e) {
			throw new IOException(e);
		}
		// The reference is registered only after the map is read, once the instance is complete.
		hin.addRef(swizzle);
		return swizzle;
	}

}
