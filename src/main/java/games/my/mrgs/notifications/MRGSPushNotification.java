package games.my.mrgs.notifications;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * Местная нотификация: её ID, время показа, заголовок, текст, группа и пользовательские данные.
 * The time is in SECONDS since the epoch, and {@link #getDate()} keeps it so: its getTime()
 * answers seconds, which the notification center multiplies by 1000 to set the alarm.
 */
public class MRGSPushNotification {
    private final int id;
    private final String title;
    private final String message;
    private final long date;
    private int groupId;
    @Nullable
    private String developerPayload;

    /**
     * @param date время показа в секундах с 1970 года (Unix time).
     */
    public MRGSPushNotification(int id, String title, String message, long date) {
        this.id = id;
        this.title = title;
        this.message = message;
        this.date = date;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Время показа. Its getTime() is in seconds, not milliseconds: {@code new Date(unixSeconds)}.
     */
    @NonNull
    public Date getDate() {
        return new Date(date);
    }

    /** 0: the notification is not grouped. */
    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    /** A JSON object, handed to the delegates as a map. */
    @Nullable
    public String getDeveloperPayload() {
        return developerPayload;
    }

    public void setDeveloperPayload(@Nullable String developerPayload) {
        this.developerPayload = developerPayload;
    }

    @NonNull
    public String getJson() {
        try {
            return new JSONObject().put("id", id).put("title", title).put("message", message).put("date", date)
                    .put("groupId", groupId).putOpt("developerPayload", developerPayload).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The notification that getJson() gave, or null if json is not one. */
    @Nullable
    public static MRGSPushNotification create(@Nullable String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            MRGSPushNotification notification = new MRGSPushNotification(object.getInt("id"),
                    object.optString("title"), object.optString("message"), object.getLong("date"));
            notification.setGroupId(object.optInt("groupId"));
            notification.setDeveloperPayload(object.has("developerPayload") ? object.getString("developerPayload") : null);
            return notification;
        } catch (JSONException e) {
            MRGSLog.error("MRGSPushNotification is not a notification: " + json, e);
            return null;
        }
    }
}
