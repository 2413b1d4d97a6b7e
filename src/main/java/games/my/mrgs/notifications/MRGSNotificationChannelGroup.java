/*
 * An immutable pair of group id and display name. NotificationCenterImpl forwards it to the
 * default center's createNotificationChannelGroup and gets such objects back from
 * getNotificationChannelGroups.
 */
package games.my.mrgs.notifications;

import androidx.annotation.NonNull;

/**
 * Группа каналов уведомлений (Android 8+).
 */
public class MRGSNotificationChannelGroup {
    @NonNull
    private final String id;
    @NonNull
    private final String name;

    public MRGSNotificationChannelGroup(@NonNull String id, @NonNull String name) {
        this.id = id;
        this.name = name;
    }

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public String getName() {
        return name;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSNotificationChannelGroup{id='" + id + "', name='" + name + "'}";
    }
}
