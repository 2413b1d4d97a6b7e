package com.google.android.gms.games.snapshot;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

/** STAND-IN for Google Play Games services v2 (play-services-games-v2 is not served): a save's description; Parcelable, as the picker returns it in an intent. */
public final class SnapshotMetadata implements Parcelable {
    public static final Creator<SnapshotMetadata> CREATOR = new Creator<SnapshotMetadata>() {
        @Override
        public SnapshotMetadata createFromParcel(Parcel in) {
            return new SnapshotMetadata(in.readString(), in.readString(), in.readString(), in.readString(), in.readLong(), in.readLong(), in.readLong());
        }

        @Override
        public SnapshotMetadata[] newArray(int size) {
            return new SnapshotMetadata[size];
        }
    };

    private final String snapshotId;
    private final String uniqueName;
    private final String description;
    private final String deviceName;
    private final long playedTime;
    private final long progressValue;
    private final long lastModifiedTimestamp;

    public SnapshotMetadata(String snapshotId, String uniqueName) {
        this(snapshotId, uniqueName, "", Build.MODEL, -1, -1, System.currentTimeMillis());
    }

    private SnapshotMetadata(String snapshotId, String uniqueName, String description, String deviceName,
                             long playedTime, long progressValue, long lastModifiedTimestamp) {
        this.snapshotId = snapshotId;
        this.uniqueName = uniqueName;
        this.description = description;
        this.deviceName = deviceName;
        this.playedTime = playedTime;
        this.progressValue = progressValue;
        this.lastModifiedTimestamp = lastModifiedTimestamp;
    }

    /** This save after a commit with the change (unset fields stay). */
    public SnapshotMetadata changed(SnapshotMetadataChange change) {
        // changed is not a member of the public interface. It stands in for the metadata Play
        // Games returns after a commit: null fields keep their old values, the device name is this
        // device, and the timestamp is now.
        return new SnapshotMetadata(snapshotId, uniqueName,
                change.getDescription() != null ? change.getDescription() : description, Build.MODEL,
                change.getPlayedTimeMillis() != null ? change.getPlayedTimeMillis() : playedTime,
                change.getProgressValue() != null ? change.getProgressValue() : progressValue,
                System.currentTimeMillis());
    }

    public String getSnapshotId() {
        return snapshotId;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public String getDescription() {
        return description;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public long getPlayedTime() {
        return playedTime;
    }

    public long getProgressValue() {
        return progressValue;
    }

    public long getLastModifiedTimestamp() {
        return lastModifiedTimestamp;
    }

    /** Immutable, so it is its own frozen copy. */
    public SnapshotMetadata freeze() {
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(snapshotId);
        dest.writeString(uniqueName);
        dest.writeString(description);
        dest.writeString(deviceName);
        dest.writeLong(playedTime);
        dest.writeLong(progressValue);
        dest.writeLong(lastModifiedTimestamp);
    }

    @Override
    public String toString() {
        return "SnapshotMetadata{" + uniqueName + ", " + description + ", progress=" + progressValue + '}';
    }
}
