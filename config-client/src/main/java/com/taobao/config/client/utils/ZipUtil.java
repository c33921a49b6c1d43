/*
 * Detects zipped pushes from a package's zip attribute and unpacks their data. Each byte-array
 * datum is unzipped, read as UTF-8 JSON, and its array items are appended in order to one flat
 * list.
 */
package com.taobao.config.client.utils;

import com.taobao.config.common.protocol.AttributeElement;
import com.taobao.config.common.protocol.ProtocolElement;
import com.taobao.config.common.protocol.ProtocolPackage;
import com.taobao.config.common.protocol.UserDataElement;
import com.taobao.config.common.protocol.utils.TransmitUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Pushed data may come zipped: each datum is then the gzip of a JSON array of the real data.
 */
public class ZipUtil {
    /**
     * True when the package says so with a "!ZIP" attribute of true.
     */
    public static boolean isZipContent(ProtocolPackage pkg) {
        for (ProtocolElement element : pkg) {
            if (element instanceof AttributeElement
                && AttributeElement.ATTRIBUTE_ZIP.equals(((AttributeElement) element).getName())) {
                // The value passes through String.valueOf, so a Boolean true and the string "true"
                // in any case both count; the first zip attribute decides, and later ones are
                // never read.
                return Boolean.parseBoolean(String.valueOf(((AttributeElement) element).getValue()));
            }
        }
        return false;
    }

    public static List<Object> getPushDataFromZipContent(UserDataElement element) throws IOException {
        return getPushDataFromZipContent(element.getActualData());
    }

    public static List<Object> getPushDataFromZipContent(List<Object> zipped) throws IOException {
        List<Object> data = new ArrayList<Object>();
        // Two zipped datums holding ["a"] and ["b","c"] give ["a","b","c"]; an empty JSON array
        // adds nothing, and an empty input gives an empty list.
        for (Object datum : zipped) {
            if (!(datum instanceof byte[])) {
                throw new IOException("zipped datum is not bytes: " + datum);
            }
            try {
                data.addAll(TransmitUtils.fromJSON(new String(TransmitUtils.unzip((byte[]) datum), "UTF-8")));
            } catch (RuntimeException e) {
                throw new IOException("zipped datum is not a JSON array", e);
            }
        }
        return data;
    }
}
