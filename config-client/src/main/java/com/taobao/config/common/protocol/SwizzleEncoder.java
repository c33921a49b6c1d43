/*
 * Hessian serializer that writes a Swizzle as a map of a serialization tag and Java-serialized
 * bytes, reading its private fields through SwizzleCodec's reflected handles; SwizzleDecoder reads
 * the same two keys back.
 */
package com.taobao.config.common.protocol;

import com.caucho.hessian.io.AbstractHessianOutput;
import com.caucho.hessian.io.AbstractSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

class SwizzleEncoder extends AbstractSerializer {

	@Override
	public void writeObject(Object swizzle, AbstractHessianOutput hout)
			throws IOException {
		// A Swizzle already written in this stream is emitted as a back-reference only.
		if (hout.addRef(swizzle))
			return;
		Object object;
		byte[] bytes;
		try {
			object = SwizzleCodec.f_object.get(swizzle);
			bytes = (byte[]) SwizzleCodec.f_bytes.get(swizzle);
		} catch (Exception e) {
			throw new IOException(e);
		}
		// An object-only Swizzle is serialized here without storing the bytes back into it.
		if (null == bytes) {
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
		    bytes = bos.toByteArray();
		}

		hout.writeMapBegin(Swizzle.class.getName());
		hout.writeString("serialization");
		// Always writes SERIALIZED_BY_JAVA, 1, whatever the tag field holds.
		hout.writeInt(Swizzle.SERIALIZED_BY_JAVA);
		hout.writeString("bytes");
		hout.writeBytes(bytes);
		hout.writeMapEnd();
	}

}
