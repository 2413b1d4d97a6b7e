package com.google.android.gms.games.snapshot;

import java.io.Closeable;
import java.util.Iterator;
import java.util.List;

/** STAND-IN for Google Play Games services v2 (play-services-games-v2 is not served): loaded saves' descriptions. */
public final class SnapshotMetadataBuffer implements Iterable<SnapshotMetadata>, Closeable {
    private final List<SnapshotMetadata> items;

    public SnapshotMetadataBuffer(List<SnapshotMetadata> items) {
        this.items = items;
    }

    @Override
    public Iterator<SnapshotMetadata> iterator() {
        return items.iterator();
    }

    @Override
    public void close() {
    }
}
