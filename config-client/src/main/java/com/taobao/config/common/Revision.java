package com.taobao.config.common;

import java.io.Serializable;

/**
 * A revision of published data. Each update takes the next number.
 */
public class Revision implements Serializable {
    private static final long    serialVersionUID       = 1L;

    /**
     * Data that the server has not yet revised, such as data read from a local snapshot.
     */
    public static final Revision UNINITIALIZED_REVISION = new Revision(-1L);

    private final long           revision;

    public Revision(long revision) {
        this.revision = revision;
    }

    public long getRevision() {
        return revision;
    }

    public Revision getUpdatedRevision() {
        return new Revision(revision + 1);
    }

    public boolean isNewerThan(Revision other) {
        return revision > other.revision;
    }

    public boolean isOlderThan(Revision other) {
        return revision < other.revision;
    }

    @Override
    public int hashCode() {
        return (int) (revision ^ (revision >>> 32));
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Revision && ((Revision) obj).revision == revision;
    }

    @Override
    public String toString() {
        return String.valueOf(revision);
    }
}
