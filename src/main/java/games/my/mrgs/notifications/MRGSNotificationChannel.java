/*
 * A plain value object describing one notification channel. Id, name and importance are fixed at
 * construction; description, group, sound, lights and vibration can be changed later through
 * setters. Nothing here talks to the system. NotificationCenterImpl passes such objects to the
 * default center's createNotificationChannel and returns them from getNotificationChannels. A new
 * instance starts with all three nullable fields unset and both flags off.
 */
package games.my.mrgs.notifications;

import android.app.NotificationManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Канал уведомлений (Android 8+). The sound is the name of a raw resource of the app.
 */
public class MRGSNotificationChannel {
    @NonNull
    private final String id;
    @NonNull
    private final String name;
    /**
     * Holds a NotificationManager importance level, and the two-argument constructor uses
     * IMPORTANCE_DEFAULT. No range check is made here.
     */
    private final int importance;
    @Nullable
    private String description;
    @Nullable
    private String group;
    @Nullable
    private String sound;
    /**
     * Both flags start false until enableLights or enableVibration sets them.
     */
    private boolean lights;
    private boolean vibration;

    public MRGSNotificationChannel(@NonNull String id, @NonNull String name, int importance) {
        this.id = id;
        this.name = name;
        this.importance = importance;
    }

    /**
     * Same as the three-argument constructor with the platform's default importance.
     */
    public MRGSNotificationChannel(@NonNull String id, @NonNull String name) {
        this(id, name, NotificationManager.IMPORTANCE_DEFAULT);
    }

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public String getName() {
        return name;
    }

    public int getImportance() {
        return importance;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    public void setDescription(@Nullable String description) {
        this.description = description;
    }

    @Nullable
    public String getGroup() {
        return group;
    }

    public void setGroup(@Nullable String group) {
        this.group = group;
    }

    @Nullable
    public String getSound() {
        return sound;
    }

    public void setSound(@Nullable String sound) {
        this.sound = sound;
    }

    public boolean shouldShowLights() {
        return lights;
    }

    public void enableLights(boolean lights) {
        this.lights = lights;
    }

    public boolean shouldVibrate() {
        return vibration;
    }

    public void enableVibration(boolean vibration) {
        this.vibration = vibration;
    }

    @NonNull
    @Override
    public String toString() {
        // String concatenation turns a null field into the text null, so an unset description,
        // group or sound prints as 'null' inside the quotes.
        return "MRGSNotificationChannel{id='" + id + "', name='" + name + "', importance=" + importance
                + ", description='" + description + "', group='" + group + "', sound='" + sound
                + "', lights=" + lights + ", vibration=" + vibration + '}';
    }
}
