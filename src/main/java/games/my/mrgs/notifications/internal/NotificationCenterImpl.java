/*
 * Each forwarding method reads the volatile center field once into a local, so one call works with
 * a single center or with none. The wrappers belong to this singleton and outlive any center.
 * initialize builds the default center around them, so whatever the game set earlier is already in
 * place once the center exists. The remote delegate is kept in MRGSPushNotificationHandler
 * instead. Enable and disable calls made before start go straight to preferences through a
 * short-lived state object.
 */
package games.my.mrgs.notifications.internal;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.notifications.MRGSNotificationCenter;
import games.my.mrgs.notifications.MRGSNotificationChannel;
import games.my.mrgs.notifications.MRGSNotificationChannelGroup;
import games.my.mrgs.notifications.MRGSNotificationPermissionListener;
import games.my.mrgs.notifications.MRGSPushNotification;
import games.my.mrgs.notifications.MRGSPushNotificationHandler;
import games.my.mrgs.notifications.MRGSPushNotificationHandler.MRGSNotificationPermissionListenerWrapper;
import games.my.mrgs.notifications.MRGSPushNotificationHandler.MRGSPushNotificationDelegate;
import games.my.mrgs.notifications.MRGSPushNotificationHandler.MRGSPushNotificationDelegateWrappter;
import games.my.mrgs.notifications.MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegate;
import games.my.mrgs.notifications.MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegateWrapper;
import games.my.mrgs.notifications.MRGSPushNotificationHandler.OnShouldShowNotificationListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The notification center that MRGSNotificationCenter.getInstance() returns. It hands every call
 * to the NotificationCenterDefault that the module's start creates. Before that, the game's
 * delegates and listeners are kept in the wrappers that it later hands to the default center (the
 * delegates queue their events until set), the enabled flags are the saved ones, and the rest
 * answers empty.
 */
public final class NotificationCenterImpl extends MRGSNotificationCenter {
    /**
     * Assigned only in initialize. volatile so that a center created on one thread is seen by
     * calls made on any other.
     */
    @Nullable
    private static volatile NotificationCenterDefault center;

    /**
     * Created with the instance, unlike the two delegate wrappers, so a should-show listener can
     * be stored at any time.
     */
    private final OnShouldShowNotificationListenerWrapper shouldShowWrapper = new OnShouldShowNotificationListenerWrapper();
    private final MRGSNotificationPermissionListenerWrapper permissionListener = new MRGSNotificationPermissionListenerWrapper();
    // created on first use: they read the events queued on disk
    private MRGSPushNotificationDelegateWrappter localDelegate;
    private MRGSPushNotificationGroupDelegateWrapper localGroupDelegate;

    /** Creates the default center; it throws when no push icon can be found. */
    public static boolean initialize(@NonNull Context context, @NonNull MRGServiceParams params, @NonNull Class serviceClass, @Nullable PushMessaging pushMessaging) {
        // The cast throws ClassCastException if getInstance returns another subclass. Taking the
        // wrappers from the singleton is what carries earlier delegates and listeners into the new
        // center.
        NotificationCenterImpl impl = (NotificationCenterImpl) getInstance();
        // If the constructor throws, the assignment does not happen and center keeps its previous
        // value. A second call replaces the center with a new one that shares the same wrappers.
        center = new NotificationCenterDefault(context, params, impl.localDelegate(), impl.shouldShowWrapper,
                impl.localGroupDelegate(), serviceClass, pushMessaging, impl.permissionListener);
        return true;
    }

    /**
     * True once initialize has completed at least once.
     */
    public static boolean isInitialized() {
        return center != null;
    }

    public static void requestNotificationPermissionsIfNeed() {
        // Static entry for module code: a single read of the field, and nothing happens before
        // start.
        NotificationCenterDefault c = center;
        if (c != null) {
            c.requestNotificationPermissionsIfNeed();
        }
    }

    /**
     * Lazy creation is synchronized because initialize and the get and set calls may come from
     * different threads. All of them must get the same wrapper so that queued events stay in one
     * place.
     */
    private synchronized MRGSPushNotificationDelegateWrappter localDelegate() {
        if (localDelegate == null) {
            localDelegate = new MRGSPushNotificationDelegateWrappter("Local");
        }
        return localDelegate;
    }

    private synchronized MRGSPushNotificationGroupDelegateWrapper localGroupDelegate() {
        if (localGroupDelegate == null) {
            localGroupDelegate = new MRGSPushNotificationGroupDelegateWrapper("Local");
        }
        return localGroupDelegate;
    }

    /**
     * A fresh state filled from preferences on each call. NotificationCenterState writes its own
     * changes back, so nothing is kept in this object between calls.
     */
    @NonNull
    private static NotificationCenterState savedState() {
        NotificationCenterState state = new NotificationCenterState();
        state.restoreState(true);
        return state;
    }

    @Override
    public void enableNotifications(int type) {
        NotificationCenterDefault c = center;
        if (c != null) {
            c.enableNotifications(type);
        } else {
            // Before start the choice is written to preferences at once, so isNotificationsEnabled
            // sees it while there is still no center.
            savedState().enableNotifications(type);
        }
    }

    @Override
    public void disableNotifications(int type) {
        NotificationCenterDefault c = center;
        if (c != null) {
            c.disableNotifications(type);
        } else {
            savedState().disableNotifications(type);
        }
    }

    @Override
    public boolean isNotificationsEnabled(int type) {
        NotificationCenterDefault c = center;
        // Before start each call re-reads preferences. A type other than local or remote answers
        // whether both are enabled.
        return c != null ? c.isNotificationsEnabled(type) : savedState().isNotificationsEnabled(type);
    }

    @Nullable
    @Override
    public MRGSPushNotification getLocalPush(int notificationId) {
        NotificationCenterDefault c = center;
        // No center yet: no scheduled notification can be reported.
        return c != null ? c.getLocalPush(notificationId) : null;
    }

    @NonNull
    @Override
    public MRGSList getAllLocalPushes() {
        NotificationCenterDefault c = center;
        // A new empty MRGSList rather than null, in line with the @NonNull contract.
        return c != null ? c.getAllLocalPushes() : new MRGSList();
    }

    @Override
    public void removeLocalPush(int notificationId) {
        NotificationCenterDefault c = center;
        if (c != null) {
            c.removeLocalPush(notificationId);
        }
    }

    @Override
    public boolean areNotificationsEnabled(@NonNull Context context) {
        NotificationCenterDefault c = center;
        // Reports false before start, whatever the system setting is.
        return c != null && c.areNotificationsEnabled(context);
    }

    @Override
    public void requestNotificationsPermissions() {
        // Dropped before start, and this class gives the permission listener no result for it.
        NotificationCenterDefault c = center;
        if (c != null) {
            c.requestNotificationsPermissions();
        }
    }

    @Override
    public void setNotificationPermissionListener(@Nullable MRGSNotificationPermissionListener listener) {
        // Stored in the wrapper the center already received at creation, so this works the same
        // before and after start.
        permissionListener.setListener(listener);
    }

    @NonNull
    @Override
    public MRGSNotificationPermissionListener getNotificationPermissionListener() {
        // Returns the wrapper, not the game's listener, so the answer is never null.
        return permissionListener;
    }

    @NonNull
    @Override
    public MRGSPushNotificationDelegate getLocalDelegate() {
        // NotificationHandler.show calls this wrapper for every local notification that is not
        // disabled.
        return localDelegate();
    }

    @Override
    public void setLocalDelegate(@Nullable MRGSPushNotificationDelegate delegate) {
        // Changes the wrapper the center already holds, so no call on the center is needed and a
        // null delegate is passed through as is.
        localDelegate().setDelegate(delegate);
    }

    @NonNull
    @Override
    public MRGSPushNotificationGroupDelegate getLocalGroupDelegate() {
        return localGroupDelegate();
    }

    @Override
    public void setLocalGroupDelegate(@Nullable MRGSPushNotificationGroupDelegate delegate) {
        // Same pattern as setLocalDelegate, applied to the group wrapper.
        localGroupDelegate().setDelegate(delegate);
    }

    @NonNull
    @Override
    public MRGSPushNotificationDelegate getRemoteDelegate() {
        // Read directly from MRGSPushNotificationHandler, the same place NotificationHandler.show
        // takes the remote delegate from.
        return MRGSPushNotificationHandler.getDelegate();
    }

    @Override
    public void setRemoteDelegate(@Nullable MRGSPushNotificationDelegate delegate) {
        NotificationCenterDefault c = center;
        if (c != null) {
            // After start the center decides. Before start a non-null delegate goes to
            // MRGSPushNotificationHandler, while a null one is ignored and the previous delegate
            // stays.
            c.setRemoteDelegate(delegate);
        } else if (delegate != null) {
            MRGSPushNotificationHandler.setDelegate(delegate);
        }
    }

    @Override
    public void addLocalPush(@NonNull MRGSPushNotification notification) {
        NotificationCenterDefault c = center;
        if (c != null) {
            c.addLocalPush(notification);
        } else {
            // Before start the notification is logged and dropped, not kept for later.
            MRGSLog.error("MRGSNotification couldn't add local notification, cause: MRGSNotification module wasn't initialized");
        }
    }

    @Override
    public boolean isNotificationChannelExists(@NonNull Context context, @NonNull String channelID) {
        NotificationCenterDefault c = center;
        // Before start this answers false, the same as for a missing channel.
        return c != null && c.isNotificationChannelExists(context, channelID);
    }

    @Override
    public void deleteNotificationChannel(@NonNull Context context, @NonNull String channelID) {
        NotificationCenterDefault c = center;
        if (c != null) {
            c.deleteNotificationChannel(context, channelID);
        }
    }

    @Override
    public void createNotificationChannel(@NonNull Context context, @NonNull MRGSNotificationChannel channel) {
        NotificationCenterDefault c = center;
        if (c != null) {
            // Ignored before start, and nothing here creates the channel later.
            c.createNotificationChannel(context, channel);
        }
    }

    @NonNull
    @Override
    public List<MRGSNotificationChannel> getNotificationChannels(@NonNull Context context) {
        NotificationCenterDefault c = center;
        // A new empty list before start rather than null.
        return c != null ? c.getNotificationChannels(context) : new ArrayList<>();
    }

    @Override
    public boolean isNotificationGroupExists(@NonNull Context context, @NonNull String groupID) {
        NotificationCenterDefault c = center;
        // False before start, the same as for a missing group.
        return c != null && c.isNotificationGroupExists(context, groupID);
    }

    @Override
    public void deleteNotificationChannelGroup(@NonNull Context context, @NonNull String groupID) {
        NotificationCenterDefault c = center;
        if (c != null) {
            c.deleteNotificationChannelGroup(context, groupID);
        }
    }

    @Override
    public void createNotificationChannelGroup(@NonNull Context context, @NonNull MRGSNotificationChannelGroup group) {
        NotificationCenterDefault c = center;
        if (c != null) {
            // Ignored before start, like createNotificationChannel.
            c.createNotificationChannelGroup(context, group);
        }
    }

    @NonNull
    @Override
    public List<MRGSNotificationChannelGroup> getNotificationChannelGroups(@NonNull Context context) {
        NotificationCenterDefault c = center;
        return c != null ? c.getNotificationChannelGroups(context) : new ArrayList<>();
    }

    @Nullable
    @Override
    public MRGSNotificationSettings getNotificationSettings() {
        NotificationCenterDefault c = center;
        // Null before start, which callers must check for.
        return c != null ? c.getNotificationSettings() : null;
    }

    @Nullable
    @Override
    public String getPushIcon() {
        NotificationCenterDefault c = center;
        // Null before start. NotificationHandler's icon lookup then falls back to the app's icon.
        return c != null ? c.getPushIcon() : null;
    }

    @Nullable
    @Override
    public String getPushLargeIcon() {
        NotificationCenterDefault c = center;
        return c != null ? c.getPushLargeIcon() : null;
    }

    @Nullable
    @Override
    public OnShouldShowNotificationListener getOnShouldShowListener() {
        // Hands back what the wrapper holds. NotificationHandler.show treats a null answer as
        // permission to show.
        return shouldShowWrapper.getBase();
    }

    @Override
    public void setOnShouldShowListener(@Nullable OnShouldShowNotificationListener listener) {
        // Changes only the wrapper, which the center already holds, so this also takes effect
        // before start.
        shouldShowWrapper.setBase(listener);
    }
}
