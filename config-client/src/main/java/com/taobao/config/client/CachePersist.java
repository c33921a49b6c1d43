package com.taobao.config.client;

import com.taobao.config.client.bean.ObserverData;
import com.taobao.middleware.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Map;

/**
 * Local snapshots of the data last received, so a new subscriber starts from them. One file per
 * env, group and dataId under {@link LocalConfigInfo#SNAPSHOT_ROOT}, holding the plain list or the
 * grouped data that came last. The readers know no tenant, so the tenant is not part of the path.
 */
public class CachePersist {
    private static final Logger log = ConfigClientLogger.getLogger(CachePersist.class);

    public static void save(String dataId, String group, List<?> data, String env) {
        write(file(dataId, group, env), data);
    }

    public static void save(String dataId, String group, String tenant, List<Object> data, String env) {
        write(file(dataId, group, env), data);
    }

    public static void save(String dataId, String group, String tenant, Map<String, List<ObserverData>> data,
                            String env) {
        write(file(dataId, group, env), data);
    }

    /**
     * @return the list saved last, or null when there is none or grouped data came last
     */
    @SuppressWarnings("unchecked")
    public static List<Object> initialData(String dataId, String group, String env) {
        Object data = read(file(dataId, group, env));
        return data instanceof List ? (List<Object>) data : null;
    }

    /**
     * @return the grouped data saved last, or null when there is none or a plain list came last
     */
    @SuppressWarnings("unchecked")
    public static Map<String, List<ObserverData>> initialDataWithMeta(String dataId, String group, String env) {
        Object data = read(file(dataId, group, env));
        return data instanceof Map ? (Map<String, List<ObserverData>>) data : null;
    }

    /**
     * Removes every snapshot.
     */
    public static void clear() {
        delete(new File(LocalConfigInfo.SNAPSHOT_ROOT));
    }

    private static File file(String dataId, String group, String env) {
        File dir = new File(LocalConfigInfo.SNAPSHOT_ROOT, safe(env));
        if (group != null) {
            dir = new File(dir, safe(group));
        }
        return new File(dir, safe(dataId));
    }

    /**
     * Server lists such as "[a:9600, b:9600]" name envs too; keeps them to one file name.
     */
    private static String safe(String name) {
        return String.valueOf(name).replaceAll("[^A-Za-z0-9._@#-]", "_");
    }

    private static void write(File file, Object data) {
        if (ConfigClientSetting.isNotCachePersist()) {
            return;
        }
        file.getParentFile().mkdirs();
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(file));
            out.writeObject(data);
        } catch (Exception e) {
            log.error("%s", "[snapshot] failed to save " + file + ": " + e, e);
        } finally {
            close(out);
        }
    }

    private static Object read(File file) {
        if (!file.isFile()) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(file));
            return in.readObject();
        } catch (Exception e) {
            log.warn("[snapshot] failed to read " + file + ": " + e);
            return null;
        } finally {
            close(in);
        }
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
