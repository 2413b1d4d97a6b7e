/*
 * Implements the notification center on Android. It resolves notification icons, starts push
 * messaging, schedules and cancels local notifications through AlarmManager, manages notification
 * channels and groups, and runs the POST_NOTIFICATIONS permission flow. The constructor must
 * finish its sequence first: icons are resolved (a missing small icon aborts construction), push
 * messaging is initialized, saved state is restored, stored tracking events are flushed, and
 * cached local notifications are reloaded and rescheduled. Local notifications live in an
 * in-memory map keyed by id. The map is rewritten to NotificationStorage after each change and
 * also serves as the lock for scheduling and removal. Permission requests pass through
 * checkPostNotificationPermission and startRequestNotificationPermission, and a persisted
 * user-defaults flag stops further automatic requests once it is set.
 */
package games.my.mrgs.notifications.internal;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.notifications.MRGSNotificationCenter;
import games.my.mrgs.notifications.MRGSNotificationChannel;
import games.my.mrgs.notifications.MRGSNotificationChannelGroup;
import games.my.mrgs.notifications.MRGSNotificationPermissionListener;
import games.my.mrgs.notifications.MRGSPushNotification;
import games.my.mrgs.notifications.MRGSPushNotificationHandler;
import games.my.mrgs.notifications.MRGSPushNotificationHandler.MRGSPushNotificationDelegate;
import games.my.mrgs.notifications.MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegate;
import games.my.mrgs.notifications.MRGSPushNotificationHandler.OnShouldShowNotificationListener;
import games.my.mrgs.notifications.internal.MRGSNotificationSettings.AuthorizationStatus;
import games.my.mrgs.notifications.internal.exceptions.NotificationInvalidTimeException;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;

import org.json.JSONObject;

public final class NotificationCenterDefault extends MRGSNotificationCenter {

    /**
     * Context used for package manager, alarm, permission and channel calls that take no context
     * argument.
     */
    @NonNull
    private final Context context;
    /**
     * getLocalDelegate returns this wrapper, and setLocalDelegate swaps the delegate inside it, so
     * the field itself never changes.
     */
    @NonNull
    private final MRGSPushNotificationHandler.MRGSPushNotificationDelegateWrappter singleDelegate;
    @NonNull
    private final MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegateWrapper groupDelegate;
    /**
     * getOnShouldShowListener returns the wrapped base listener, not this wrapper.
     */
    @NonNull
    private final OnShouldShowNotificationListenerWrapper shouldShowListenerWrapper;
    /**
     * Holds the enabled notification types and the remembered icon names; restoreState is called
     * on it in the constructor.
     */
    @NonNull
    private final NotificationCenterState state = new NotificationCenterState();
    @NonNull
    private final MRGSPushNotificationHandler.MRGSNotificationPermissionListenerWrapper notificationPermissionListener;
    /**
     * Cache of scheduled local notifications keyed by notification id. Every change is followed by
     * storage.write of the whole map, and the map's monitor serializes scheduling, rescheduling
     * and removal.
     */
    @NonNull
    private final Map<Integer, MRGSPushNotification> localNotifications = new ConcurrentHashMap<>();
    /**
     * Persists the local notification map between launches; it is read once in the constructor.
     */
    @NonNull
    private final NotificationStorage storage;
    /**
     * Copied from params. On Android 13 it stops the constructor from restoring saved state, and
     * it keeps requestNotificationPermissionsIfNeed from asking.
     */
    private final boolean isDeferredPushStart;

    /**
     * Resource names, not ids, of the icons. They are set only by updateOptions during
     * construction, and the large icon falls back to the small one when no large icon is found.
     */
    private String pushIcon;
    private String pushLargeIcon;

    /**
     * Order matters here: icons are resolved first, so a missing small icon fails with
     * IllegalStateException before any push service is touched. An explicit pushMessaging takes
     * precedence over the platform chosen in params.
     */
    public NotificationCenterDefault(@NonNull Context context,
                                     @NonNull MRGServiceParams params,
                                     @NonNull MRGSPushNotificationHandler.MRGSPushNotificationDelegateWrappter singleDelegateWrapper,
                                     @NonNull OnShouldShowNotificationListenerWrapper shouldShowWrapper,
                                     @NonNull MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegateWrapper groupDelegateWrapper,
                                     @NonNull Class serviceClass,
                                     @Nullable PushMessaging pushMessaging,
                                     @NonNull MRGSPushNotificationHandler.MRGSNotificationPermissionListenerWrapper notificationPermissionListener) {
        this.context = context;
        this.singleDelegate = singleDelegateWrapper;
        this.groupDelegate = groupDelegateWrapper;
        this.shouldShowListenerWrapper = shouldShowWrapper;
        this.notificationPermissionListener = notificationPermissionListener;
        this.isDeferredPushStart = params.isDeferredPushStart();

        if (!updateOptions(params)) {
            throw new IllegalStateException("Couldn't update NotificationCenter");
        }

        if (pushMessaging != null) {
            MRGSPushMessaging.init(pushMessaging);
        } else {
            MRGSPushMessaging.init(params.getPlatform());
        }

        MRGSPushMessaging.getInstance().initialize(context);

        // on Android 13 with deferred push start the state is not restored
        state.restoreState(isAndroid13() && isDeferredPushStart ? false : true);

        // Flushes tracking events saved by earlier runs, then starts the given service class.
        initPush(context, serviceClass);

        // Assigned before restartLocalNotifications because removals made during rescheduling
        // write through storage.
        storage = new NotificationStorage(context);
        // here we initialize local notifications cache
        localNotifications.putAll(storage.read());
        // reschedule the cached local notifications, expired ones are removed
        restartLocalNotifications();

        ((NotificationDiagnosticInfo) MRGSIntegrationCheck.getDiagnosticInfo(serviceClass)).initialized();
    }

    /**
     * Reschedules every cached notification on a background thread. Failures are handled per item,
     * so one bad entry does not stop the rest. Removing inside the loop works because
     * ConcurrentHashMap iterators never throw ConcurrentModificationException, and removeLocalPush
     * re-enters the monitor this thread already holds.
     */
    private void restartLocalNotifications() {
        if (localNotifications.isEmpty()) {
            MRGSLog.d("MRGSNotification no local notifications to restart");
            return;
        }
        MRGSLog.d("MRGSNotification restart local notifications, count: " + localNotifications.size());
        ThreadUtils.invokeInBackground(() -> {
            final Collection<MRGSPushNotification> pushes;
            synchronized (localNotifications) {
                pushes = localNotifications.values();
                for (MRGSPushNotification push : pushes) {
                    MRGSLog.d("MRGSNotification restart local notification: " + push.getId());
                    try {
                        addPush(push);
                    } catch (Exception e) {
                        MRGSLog.d("MRGSNotification couldn't restart local notification, case: " + e.getMessage());
                        if (e instanceof NotificationInvalidTimeException) {
                            final long deviceTime = MRGS.timeUnix();
                            final long serverTime = MRGService.getInstance().getServerTime();
                            // A past-time notification is dropped only when it has expired against
                            // both the device clock and the server clock. For example, if the
                            // device clock runs ahead of the server, a notification past device
                            // time but still ahead of server time stays cached, yet it gets no
                            // alarm.
                            final boolean expired = NotificationUtils.isNotificationExpired(push, deviceTime) && NotificationUtils.isNotificationExpired(push, serverTime);
                            if (expired) {
                                int id = push.getId();
                                MRGSLog.d("MRGSNotification this notification is expired and will be removed: " + id);
                                removeLocalPush(id);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Each of the four stored events (pending, clicked, local show error, remote show error) is
     * read, deleted, then reported. Because deletion comes before reporting, a later launch will
     * not send it again.
     */
    private void initPush(Context context, Class serviceClass) {
        if (NotificationTracker.hasPendingNotification(context)) {
            long id = NotificationTracker.getPendingNotification(context);
            NotificationTracker.removePendingNotification(context);
            NotificationTracker.trackPending(context, id);
        }
        if (NotificationTracker.hasClickedNotification(context)) {
            long id = NotificationTracker.getClickedNotification(context);
            NotificationTracker.removeClickedNotificationAction(context);
            NotificationTracker.trackClick(id);
        }

        if (NotificationTracker.hasLocalNotificationShowError(context)) {
            JSONObject info = NotificationTracker.getLocalNotificationShowError(context);
            NotificationTracker.removeLocalNotificationShowError(context);
            NotificationTracker.trackLocalNotificationShowError(context, info);
        }

        if (NotificationTracker.hasRemoteNotificationShowError(context)) {
            JSONObject info = NotificationTracker.getRemoteNotificationShowError(context);
            NotificationTracker.removeRemoteNotificationShowError(context);
            NotificationTracker.trackRemoteNotificationShowError(context, info);
        }

        // Runs whether or not any stored event was found.
        NotificationHandler.runService(serviceClass);
    }

    /**
     * Returns false only when no small icon name could be resolved, which makes the constructor
     * throw. An empty large icon is replaced by the small one, so after success both getters are
     * non-null and isInitialized holds.
     */
    private boolean updateOptions(@NonNull MRGServiceParams params) {
        pushIcon = obtainSmallIcon(params.getPushIcon());
        pushLargeIcon = obtainLargeIcon(params.getPushIconLarge());
        if (MRGSStringUtils.isEmpty(pushLargeIcon)) {
            pushLargeIcon = pushIcon;
        }

        // Also recorded as an integration problem so the missing icon shows up in integration
        // diagnostics, not only in the log.
        if (pushIcon == null) {
            MRGSIntegrationCheck.getInstance().addProblems("MRGSNotification", "could not create push notification icon");
            MRGSLog.error("MRGSNotification could not create push notification icon");
        }
        return pushIcon != null;
    }

    /**
     * Priority is manifest meta-data first, then the options value, then the name saved in state,
     * then the entry name of the application icon. The options value is saved into state only when
     * the manifest has none. Example: with an empty manifest, options value "ic_push" returns
     * "ic_push" and stores it; a later call with null options returns "ic_push" from state.
     */
    @Nullable
    private String obtainSmallIcon(@Nullable String optionsValue) {
        String icon = null;
        // Any failure, including a missing meta-data bundle, is swallowed and treated as no
        // manifest value.
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            icon = metaData.getString("games.my.mrgs.notifications.small_notification_icon");
        } catch (Throwable ignore) {
            MRGSLog.d("MRGSNotification could not take small icon from manifest");
        }

        if (MRGSStringUtils.isEmpty(icon)) {
            if (MRGSStringUtils.isNotEmpty(optionsValue)) {
                state.setSmallIcon(optionsValue);
            }
        } else {
            optionsValue = icon;
        }

        String iconName = MRGSStringUtils.isEmpty(optionsValue) ? state.getSmallIcon() : optionsValue;
        if (MRGSStringUtils.isEmpty(iconName)) {
            // Nothing configured, fall back to the application's own icon
            ApplicationInfo appInfo = context.getApplicationInfo();
            int iconId = appInfo.icon;
            Resources resources = context.getResources();
            // Converts the application icon id into its entry name, matching the name form the
            // other sources provide.
            iconName = resources.getResourceEntryName(iconId);
        }

        return iconName;
    }

    /**
     * Same priority and state saving as obtainSmallIcon but with no application icon fallback, so
     * it can return null or empty; updateOptions then substitutes the small icon.
     */
    @Nullable
    private String obtainLargeIcon(@Nullable String optionsValue) {
        String icon = null;
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            icon = metaData.getString("games.my.mrgs.notifications.large_notification_icon");
        } catch (Throwable ignore) {
            MRGSLog.d("MRGSNotification could not take large icon from manifest");
        }

        if (MRGSStringUtils.isEmpty(icon)) {
            if (MRGSStringUtils.isNotEmpty(optionsValue)) {
                state.setLargeIcon(optionsValue);
            }
        } else {
            optionsValue = icon;
        }

        if (MRGSStringUtils.isEmpty(optionsValue)) {
            optionsValue = state.getLargeIcon();
        }
        return optionsValue;
    }

    /**
     * Checked by addPush before any alarm is scheduled.
     */
    private boolean isInitialized() {
        return getPushIcon() != null && getPushLargeIcon() != null;
    }

    //region getters/setters
    @Nullable
    @Override
    public String getPushIcon() {
        return pushIcon;
    }

    @Nullable
    @Override
    public String getPushLargeIcon() {
        return pushLargeIcon;
    }

    @Nullable
    @Override
    public MRGSPushNotificationDelegate getLocalDelegate() {
        // Always returns the wrapper, never null, even when no delegate has been set.
        return singleDelegate;
    }

    @Override
    public void setLocalDelegate(@Nullable MRGSPushNotificationDelegate delegate) {
        singleDelegate.setDelegate(delegate);
    }

    @Nullable
    @Override
    public MRGSPushNotificationGroupDelegate getLocalGroupDelegate() {
        return groupDelegate;
    }

    @Override
    public void setLocalGroupDelegate(@Nullable MRGSPushNotificationGroupDelegate delegate) {
        groupDelegate.setDelegate(delegate);
    }

    @Nullable
    @Override
    public MRGSPushNotificationDelegate getRemoteDelegate() {
        return MRGSPushNotificationHandler.getDelegate();
    }

    @Override
    public void setRemoteDelegate(@Nullable MRGSPushNotificationDelegate delegate) {
        // A null delegate is ignored, so the remote delegate cannot be cleared through this
        // method.
        if (delegate != null) {
            MRGSLog.d("MRGSNotification.setRemoteDelegate");
            MRGSPushNotificationHandler.setDelegate(delegate);
        }
    }

    @Nullable
    @Override
    public OnShouldShowNotificationListener getOnShouldShowListener() {
        return shouldShowListenerWrapper.getBase();
    }

    @Override
    public void setOnShouldShowListener(@Nullable OnShouldShowNotificationListener listener) {
        shouldShowListenerWrapper.setBase(listener);
    }
    //endregion

    //region notifications delayed add/remove/get
    @UiThread
    @Override
    public void addLocalPush(@NonNull MRGSPushNotification notification) {
        MRGSLog.function();

        ThreadUtils.invokeInBackground(() -> {
            synchronized (localNotifications) {
                try {
                    addPush(notification);

                    localNotifications.put(notification.getId(), notification);
                    storage.write(localNotifications);
                } catch (Exception e) {
                    MRGSLog.error("MRGSNotification couldn't add local notification, cause:  ", e);
                }
            }
        });
    }

    @SneakyThrows
    private void addPush(@NonNull MRGSPushNotification notification) {
        if (!isInitialized())
            throw new IllegalStateException("MRGSNotification module wasn't initialized properly");

        // 2 is the local notifications type
        if (!isNotificationsEnabled(2))
            throw new IllegalStateException("Local notifications are disabled");

        // The value from getDate().getTime() is multiplied by 1000 and compared with
        // System.currentTimeMillis, so it is taken as seconds. Example: 90 becomes 90000 ms. A
        // time at or before now throws NotificationInvalidTimeException, which
        // restartLocalNotifications uses to detect expiry.
        final long timestamp = notification.getDate().getTime() * 1000L;
        if (timestamp <= System.currentTimeMillis()) {
            String message = "Notification time " + timestamp + " less than device time " + System.currentTimeMillis();
            throw new NotificationInvalidTimeException(message);
        }

        final int id = notification.getId();
        Intent intent = NotificationUtils.newLocalNotificationIntent(context, notification);
        // The notification id is the PendingIntent request code, and removeLocalPush cancels with
        // the same id. FLAG_CANCEL_CURRENT drops a matching earlier PendingIntent. FLAG_IMMUTABLE
        // satisfies the mutability flag Android requires for apps targeting Android 12 or later.
        int flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent operation = PendingIntent.getBroadcast(context, id, intent, flags);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device. On API 19 and later set
        // is inexact, so delivery can come somewhat after the requested time.
        alarmManager.set(AlarmManager.RTC_WAKEUP, timestamp, operation);
        MRGSLog.d("MRGSNotification#addLocalPush success: " + id);
    }

    @Override
    public void removeLocalPush(int id) {
        MRGSLog.function();
        synchronized (localNotifications) {
            try {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent notificationIntent = new Intent(context, MRGSLocalNotificationReceiver.class);
                int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                PendingIntent operation = PendingIntent.getBroadcast(context, id, notificationIntent, flags);
                alarmManager.cancel(operation);

                if (localNotifications.remove(id) != null) {
                    storage.write(localNotifications);
                }
                MRGSLog.d("MRGSNotification notification was removed:  " + id);
            } catch (Throwable t) {
                MRGSLog.error("MRGSNotification couldn't remove notification, cause: ", t);
            }
        }
    }

    @Nullable
    @Override
    public MRGSPushNotification getLocalPush(int id) {
        // Returns an object rebuilt from the cached JSON through MRGSPushNotification.create
        // rather than the cached instance itself, and null for an unknown id.
        MRGSPushNotification notification = localNotifications.get(id);
        return notification != null ? MRGSPushNotification.create(notification.getJson()) : null;
    }

    @NonNull
    @Override
    public MRGSList getAllLocalPushes() {
        // Rebuilds each cached value the same way as getLocalPush. Order follows map iteration,
        // not scheduled time.
        MRGSList list = new MRGSList();
        for (MRGSPushNotification notification : localNotifications.values()) {
            if (notification != null) {
                list.add(MRGSPushNotification.create(notification.getJson()));
            }
        }
        return list;
    }
    //endregion

    //region notification settings
    @Override
    public void enableNotifications(int type) {
        MRGSLog.d("MRGSNotification enableNotifications with type: " + type);
        if (!hasPostNotificationPermission() && !MRGS.getUserDefaults("games.my.mrgs.notifications.post_permission_was_requested_on_start", false)) {
            checkPostNotificationPermission();
        }

        state.enableNotifications(type);
    }

    @Override
    public void disableNotifications(int type) {
        MRGSLog.d("MRGSNotification disableNotifications with type: " + type);
        state.disableNotifications(type);
    }

    @Override
    public boolean isNotificationsEnabled(int type) {
        return state.isNotificationsEnabled(type);
    }

    @Override
    public boolean areNotificationsEnabled(@NonNull Context context) {
        NotificationManagerCompat managerCompat = NotificationManagerCompat.from(context);
        return managerCompat.areNotificationsEnabled();
    }

    //endregion

    //region channels/groups
    @Override
    public void createNotificationChannel(@NonNull Context context, @Nullable MRGSNotificationChannel channel) {
        MRGSLog.function();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ntfChannel = new NotificationChannel(channel.getId(), channel.getName(), channel.getImportance());
            if (!MRGSStringUtils.isEmpty(channel.getDescription())) {
                ntfChannel.setDescription(channel.getDescription());
            }
            ntfChannel.enableLights(channel.shouldShowLights());
            ntfChannel.setLightColor(Color.BLUE);
            ntfChannel.enableVibration(channel.shouldVibrate());

            ntfChannel.setGroup(channel.getGroup());

            if (!MRGSStringUtils.isEmpty(channel.getSound())) {
                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                ntfChannel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + channel.getSound()), attributes);
            }

            MRGSLog.vp("MRGSNotification createNotificationChannel: " + channel.toString());
            NotificationManagerCompat manager = NotificationManagerCompat.from(context);
            manager.createNotificationChannel(ntfChannel);
        }
    }

    @Override
    public void createNotificationChannelGroup(@NonNull Context context, @Nullable MRGSNotificationChannelGroup group) {
        MRGSLog.function();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Below API 26 no group is created.
            NotificationChannelGroup ntfGroup = new NotificationChannelGroup(group.getId(), group.getName());

            MRGSLog.vp("MRGSNotification createNotificationChannelsGroup: " + group.toString());
            NotificationManagerCompat manager = NotificationManagerCompat.from(context);
            manager.createNotificationChannelGroup(ntfGroup);
        }
    }

    @Override
    public boolean isNotificationChannelExists(@NonNull Context context, @NonNull String channelId) {
        // A linear scan over getNotificationChannels, so below API 26 it returns false for any id.
        boolean founded = false;
        List<MRGSNotificationChannel> channels = getNotificationChannels(context);
        for (MRGSNotificationChannel channel : channels) {
            if (channel.getId().equals(channelId)) {
                founded = true;
                break;
            }
        }
        return founded;
    }

    @Override
    public boolean isNotificationGroupExists(@NonNull Context context, @NonNull String groupId) {
        // Same linear scan over getNotificationChannelGroups, giving false for any id below API
        // 26.
        boolean founded = false;
        List<MRGSNotificationChannelGroup> groups = getNotificationChannelGroups(context);
        for (MRGSNotificationChannelGroup group : groups) {
            if (group.getId().equals(groupId)) {
                founded = true;
                break;
            }
        }
        return founded;
    }

    @Override
    public List<MRGSNotificationChannel> getNotificationChannels(@NonNull Context context) {
        MRGSLog.function();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            List<NotificationChannel> ntfChannels = notificationManagerCompat.getNotificationChannels();

            List<MRGSNotificationChannel> channels = new ArrayList<>(ntfChannels.size());
            for (NotificationChannel channel : ntfChannels) {
                String id = channel.getId();
                String name = channel.getName() != null ? channel.getName().toString() : "";
                int importance = channel.getImportance();

                MRGSNotificationChannel mrgsNtfChannel = new MRGSNotificationChannel(id, name, importance);
                mrgsNtfChannel.setDescription(channel.getDescription());
                mrgsNtfChannel.setGroup(channel.getGroup());
                mrgsNtfChannel.enableVibration(channel.shouldVibrate());
                mrgsNtfChannel.enableLights(channel.shouldShowLights());
                if (channel.getSound() != null) {
                    mrgsNtfChannel.setSound(channel.getSound().toString());
                } else {
                    mrgsNtfChannel.setSound("");
                }

                channels.add(mrgsNtfChannel);
            }
            return channels;
        } else {
            return new ArrayList<>();
        }
    }

    @Override
    public List<MRGSNotificationChannelGroup> getNotificationChannelGroups(@NonNull Context context) {
        MRGSLog.function();

        List<MRGSNotificationChannelGroup> channelGroups;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            List<NotificationChannelGroup> ntfChannelGroups = notificationManagerCompat.getNotificationChannelGroups();

            channelGroups = new ArrayList<>(ntfChannelGroups.size());
            for (NotificationChannelGroup group : ntfChannelGroups) {
                String id = group.getId();
                String name = group.getName() != null ? group.getName().toString() : "";
                channelGroups.add(new MRGSNotificationChannelGroup(id, name));
            }
        } else {
            channelGroups = new ArrayList<>();
        }

        return channelGroups;
    }

    @Override
    public void deleteNotificationChannel(@NonNull Context context, @Nullable String id) {
        MRGSLog.function();

        // NotificationManagerCompat deletes only on API 26 and later.
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        manager.deleteNotificationChannel(id);
    }

    @Override
    public void deleteNotificationChannelGroup(@NonNull Context context, @Nullable String id) {
        MRGSLog.function();

        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        manager.deleteNotificationChannelGroup(id);
    }
    //endregion

    @Override
    public MRGSNotificationPermissionListener getNotificationPermissionListener() {
        return notificationPermissionListener;
    }

    //region post permissions logic
    @Override
    public void setNotificationPermissionListener(@NonNull MRGSNotificationPermissionListener listener) {
        // Replaces the listener inside the wrapper, so getNotificationPermissionListener keeps
        // returning the same wrapper object.
        notificationPermissionListener.setListener(listener);
    }

    @Override
    public MRGSNotificationSettings getNotificationSettings() {
        boolean canRequestPermission = false;
        AuthorizationStatus status = AuthorizationStatus.NOT_DETERMINED;

        if (isAndroid13()) {
            final boolean requestWasShow = MRGS.getUserDefaults("post_notification_request_was_show", false);
            if (isPostNotificationGranted()) {
                status = AuthorizationStatus.AUTHORIZED;
            } else if (requestWasShow) {
                status = AuthorizationStatus.DENIED;
                Activity activity = MRGService.getInstance().getCurrentActivity();
                canRequestPermission = activity != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.POST_NOTIFICATIONS");
            } else {
                canRequestPermission = true;
            }
        } else {
            status = areNotificationsEnabled(context) ? AuthorizationStatus.AUTHORIZED : AuthorizationStatus.DENIED;
        }

        return new NotificationSettingsImpl(status, canRequestPermission);
    }

    @Override
    public void requestNotificationsPermissions() {
        if (!isAndroid13()) {
            MRGSLog.d("Request notification was skipped.");
            notificationPermissionListener.onGrandNotificationsResult(areNotificationsEnabled(context));
            return;
        }

        if (hasPostNotificationPermission()) {
            MRGSLog.d("Post notifications permission has already granted");
            notificationPermissionListener.onGrandNotificationsResult(isPostNotificationGranted());
            return;
        }

        startRequestNotificationPermission();
    }

    /**
     * Entry point for the automatic request. It is skipped when push start is deferred, which
     * leaves the request to enableNotifications or an explicit requestNotificationsPermissions
     * call.
     */
    public void requestNotificationPermissionsIfNeed() {
        if (!isDeferredPushStart) {
            checkPostNotificationPermission();
        }
    }

    /**
     * Below Android 13 POST_NOTIFICATIONS is not a runtime permission, so the system notification
     * switch stands in for it.
     */
    private boolean isPostNotificationGranted() {
        if (!isAndroid13()) {
            return areNotificationsEnabled(context);
        }
        return hasPostNotificationPermission();
    }

    /**
     * Guards the automatic request: below Android 13, or once the persisted flag is set, it
     * reports the current grant state instead of asking again.
     */
    private void checkPostNotificationPermission() {
        if (!isAndroid13() || MRGS.getUserDefaults("games.my.mrgs.notifications.post_permission_was_requested_on_start", false)) {
            String message = isAndroid13() ? "Post notifications permission has already been requested on start." : "Request notification was skipped.";
            MRGSLog.d(message);
            notificationPermissionListener.onGrandNotificationsResult(isPostNotificationGranted());
            return;
        }
        requestNotificationsPermissions();
    }

    private boolean isAndroid13() {
        // API 33 is Android 13, where POST_NOTIFICATIONS became a runtime permission.
        return Build.VERSION.SDK_INT >= 33;
    }

    private boolean hasPostNotificationPermission() {
        return ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Apps targeting below API 33 cannot request the permission themselves; Android 13 shows the
     * prompt when such an app creates its first channel. So this branch sets the flag and creates
     * the default group and channel. Apps targeting 33 or later launch PostPermissionActivity over
     * the current activity. With no current activity it returns before setting the flag, so a
     * later call can still ask.
     */
    private void startRequestNotificationPermission() {
        if (DeviceUtils.getTargetVersion(context) < 33) {
            MRGS.setUserDefaults("games.my.mrgs.notifications.post_permission_was_requested_on_start", true);
            createChannelGroupIfNeeded();
            createChannelIfNeeded();
        } else {

            Activity currentActivity = MRGService.getInstance().getCurrentActivity();
            if (currentActivity == null) {
                MRGSLog.d("Failed to request post notifications permission because current activity is null");
                return;
            }

            MRGSLog.d("Requesting post notifications permission");
            if (!MRGS.getUserDefaults("games.my.mrgs.notifications.post_permission_was_requested_on_start", false))
                MRGS.setUserDefaults("games.my.mrgs.notifications.post_permission_was_requested_on_start", true);

            PostPermissionActivity.start(currentActivity, new PostPermissionResultReceiver(notificationPermissionListener));
        }
    }

    /**
     * Creates the default group only when absent. Below API 26 the existence check is false and
     * creation does nothing.
     */
    private void createChannelGroupIfNeeded() {
        if (!isNotificationGroupExists(context, "MRGS_DEFAULT_CHANNEL_GROUP")) {
            MRGSNotificationChannelGroup group = new MRGSNotificationChannelGroup("MRGS_DEFAULT_CHANNEL_GROUP", "Default");
            createNotificationChannelGroup(context, group);
            MRGSLog.d("MRGSNotification#startRequestNotificationPermission: notification group created");
        } else {
            MRGSLog.d("MRGSNotification#startRequestNotificationPermission: notification group exists");
        }
    }

    private void createChannelIfNeeded() {
        // The channel joins the default group, which is why startRequestNotificationPermission
        // calls createChannelGroupIfNeeded before this.
        if (!isNotificationChannelExists(context, "MRGS_DEFAULT_CHANNEL")) {
            MRGSNotificationChannel channel = new MRGSNotificationChannel("MRGS_DEFAULT_CHANNEL", "Default");
            channel.setGroup("MRGS_DEFAULT_CHANNEL_GROUP");
            createNotificationChannel(context, channel);
            MRGSLog.d("MRGSNotification#startRequestNotificationPermission: notification channel created");
        } else {
            MRGSLog.d("MRGSNotification#startRequestNotificationPermission: notification channel exists");
        }
    }
    //endregion
}
