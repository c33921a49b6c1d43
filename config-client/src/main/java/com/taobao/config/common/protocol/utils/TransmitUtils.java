/*
 * Static helpers for moving config data as compressed JSON. gzip and unzip convert byte arrays to
 * and from the GZIP format. toJSON and toJsonFromMap write pretty-printed JSON with Gson, and
 * fromJSON reads a JSON array back into a list of Strings and Properties. main shows the intended
 * pairing: gzip over the JSON bytes, then unzip back to the same text.
 */
package com.taobao.config.common.protocol.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.StringMap;
import com.google.gson.reflect.TypeToken;
import com.taobao.middleware.logger.Logger;
import com.taobao.middleware.logger.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class TransmitUtils {

    private static Logger LOG = LoggerFactory.getLogger(TransmitUtils.class);

    /**
     * gzip to zip data
     */
    public static byte[] gzip(byte[] rawBytes) throws IOException {
        if (rawBytes == null) {
            throw new IllegalArgumentException("zip param is null");
        }
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        GZIPOutputStream gzout = new GZIPOutputStream(bout);
        try {
            gzout.write(rawBytes);
            // finish writes the GZIP trailer into bout; without it, toByteArray would return an
            // incomplete stream. The close in finally releases the compressor even when write
            // throws.
            gzout.finish();
            return bout.toByteArray();
        } finally {
            gzout.close();
        }

    }

    /**
     * unzip to raw
     */
    public static byte[] unzip(byte[] zipBytes) throws IOException {
        if (zipBytes == null) {
            throw new IllegalArgumentException("unzip param is null");
        }

        GZIPInputStream gzin = new GZIPInputStream(new ByteArrayInputStream(zipBytes));
        byte[] tmp = new byte[512];
        int count = 0;
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try {
            // read returns -1 at the end of the stream and may fill fewer than 512 bytes, so only
            // count bytes are copied on each pass.
            while ((count = gzin.read(tmp)) >= 0) {
                bout.write(tmp, 0, count);
            }
            return bout.toByteArray();

        } finally {
            gzin.close();
        }
    }

    public static String toJSON(List<?> datas) {
        // No data gives the empty string rather than "[]", and fromJSON turns that back into an
        // empty list.
        if (datas == null || datas.isEmpty()) {
            return "";
        }
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        return gson.toJson(datas);
    }

    public static String toJsonFromMap(Map<?, ?> datas) {
        if (datas == null || datas.isEmpty()) {
            return "";
        }
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        return gson.toJson(datas);
    }

    public static List<Object> fromJSON(String jsonText) {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        // Parsing against Object lets Gson choose the shapes: an array becomes a list and each
        // JSON object a StringMap, which is what toConfigServerDataType checks for.
        List<Object> list = gson.fromJson(jsonText, new TypeToken<Object>(){}.getType());
        // "" (what toJSON gives for no data) parses to null: no data.
        return list == null ? new ArrayList<Object>() : toConfigServerDataType(list);
    }

    /**
     * Keeps String values, turns JSON objects into Properties and drops everything else.
     */
    private static List<Object> toConfigServerDataType(List<Object> resultList) {
        List<Object> convertedList = new ArrayList<Object>();
        // Gson reads JSON numbers as Double and true or false as Boolean, so such entries fall to
        // the warning branch and are lost.
        for (Object object : resultList) {
            if (object instanceof StringMap) {
                convertedList.add(convertStringMap2Properties((StringMap) object));
            } else if (object instanceof String) {
                convertedList.add(object);
            } else {
                LOG.warn("json value is neither String nor Properties, will be ignored");
            }
        }

        return convertedList;
    }

    private static Properties convertStringMap2Properties(StringMap<Object> strMap) {
        Properties properties = new Properties();
        // Only String values are copied, so a nested object or a number inside a JSON object is
        // skipped with a warning and its key is absent from the result.
        for (Map.Entry<String, Object> entry : strMap.entrySet()) {
            if (entry.getValue() instanceof String) {
                properties.put(entry.getKey(), entry.getValue());
            } else {
                LOG.warn("non-string value in StringMap. "
                        + (entry.getValue() == null ? null : entry.getValue().getClass()) + ", "
                        + entry.getValue());
            }
        }
        return properties;
    }

    public static void main(String[] args) throws IOException {
        String ptn = "{0}:8080?sofa.service.binding.ws.core.port=8080&app_name=cif&sofa.service.interface.mode=spring&_TIMEOUT=3000";
        int count = 1000;
        List<String> list = new ArrayList<String>(count);
        for (int i = 0; i < count; i++) {
            list.add(MessageFormat.format(ptn, new Random().nextInt()));
        }
        String jsonStr = toJSON(list);
        System.out.println(jsonStr);

        // getBytes and new String both use the platform default charset, so the equality printed
        // below holds for the round trip.
        byte[] gzipBytes = gzip(jsonStr.getBytes());
        System.out.println(jsonStr.getBytes().length + " -> " + gzipBytes.length);
        byte[] unzipBytes = unzip(gzipBytes);
        String unzipStr = new String(unzipBytes);
        System.out.println(jsonStr.equals(unzipStr));
    }

}
