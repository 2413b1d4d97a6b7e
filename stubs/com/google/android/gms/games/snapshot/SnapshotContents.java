package com.google.android.gms.games.snapshot;

/** STAND-IN for Google Play Games services v2 (play-services-games-v2 is not served): an opened save's bytes. */
public final class SnapshotContents {
    private volatile byte[] data;

    public SnapshotContents(byte[] data) {
        this.data = data.clone();
    }

    public byte[] readFully() {
        return data.clone();
    }

    public boolean writeBytes(byte[] content) {
        data = content.clone();
        return true;
    }
}
