/*
 * Saves live in static memory shared by every client instance and are lost with the process,
 * unlike Play Games, which keeps them on its server.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * STAND-IN for Google Play Games services v2 (play-services-games-v2 is not served): the player's saved games, kept in memory
 * by unique name (one device, so never a conflict). The picker is Play Games' own screen: its
 * intent is for the run to answer, with EXTRA_SNAPSHOT_METADATA or EXTRA_SNAPSHOT_NEW.
 */
public final class SnapshotsClient {
    public static final String EXTRA_SNAPSHOT_NEW = "com.google.android.gms.games.SNAPSHOT_NEW";
    public static final String EXTRA_SNAPSHOT_METADATA = "com.google.android.gms.games.SNAPSHOT_METADATA";
    public static final int RESOLUTION_POLICY_HIGHEST_PROGRESS = 1;
    public static final int RESOLUTION_POLICY_LAST_KNOWN_GOOD = 2;
    public static final int RESOLUTION_POLICY_LONGEST_PLAYTIME = 3;
    public static final int RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED = 4;

    private static final Map<String, SnapshotMetadata> saves = new LinkedHashMap<>();
    private static final Map<String, byte[]> contents = new LinkedHashMap<>();

    public static final class DataOrConflict<T> {
        private final T data;

        DataOrConflict(T data) {
            this.data = data;
        }

        public boolean isConflict() {
            return false;
        }

        public T getData() {
            return data;
        }
    }

    public Task<Intent> getSelectSnapshotIntent(String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_SELECT_SNAPSHOT")
                .putExtra("title", title)
                .putExtra("allowAddButton", allowAddButton)
                .putExtra("allowDelete", allowDelete)
                .putExtra("maxSnapshots", maxSnapshots));
    }

    public Task<AnnotatedData<SnapshotMetadataBuffer>> load(boolean forceReload) {
        synchronized (SnapshotsClient.class) {
            return Tasks.forResult(new AnnotatedData<>(new SnapshotMetadataBuffer(new ArrayList<>(saves.values()))));
        }
    }

    /**
     * conflictPolicy is ignored, as no conflict can arise here.
     */
    public Task<DataOrConflict<Snapshot>> open(String uniqueName, boolean createIfNotFound, int conflictPolicy) {
        synchronized (SnapshotsClient.class) {
            SnapshotMetadata metadata = saves.get(uniqueName);
            if (metadata == null && !createIfNotFound) {
                return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, "Snapshot not found: " + uniqueName)));
            }
            if (metadata == null) {
                metadata = new SnapshotMetadata("snapshot-" + (saves.size() + 1), uniqueName);
                saves.put(uniqueName, metadata);
            }
            byte[] data = contents.get(uniqueName);
            return Tasks.forResult(new DataOrConflict<>(new Snapshot(metadata, new SnapshotContents(data != null ? data : new byte[0]))));
        }
    }

    /**
     * Unlike Play Games, which closes a snapshot once it is committed, the stub leaves its
     * contents usable, so the same snapshot can be committed again.
     */
    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        synchronized (SnapshotsClient.class) {
            String name = snapshot.getMetadata().getUniqueName();
            SnapshotMetadata updated = snapshot.getMetadata().changed(change);
            saves.put(name, updated);
            contents.put(name, snapshot.getSnapshotContents().readFully());
            return Tasks.forResult(updated);
        }
    }
}
