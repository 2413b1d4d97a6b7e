package games.my.mrgs.notifications;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSList;
import games.my.mrgs.notifications.internal.MRGSNotificationSettings;
import games.my.mrgs.notifications.internal.NotificationCenterImpl;

import java.util.List;

/**
 * Класс отвечает за местные или удаленные уведомления.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class MRGSNotificationCenter {
    /**
     * Константа обозначающая местные или удаленные уведомления.
     */
    public static final int NOTIFICATIONS_TYPE_ALL = 1;
    /**
     * Константа обозначающая местные уведомления.
     */
    public static final int NOTIFICATIONS_TYPE_LOCAL = 2;
    /**
     * Константа обозначающая удаленные уведомления.
     */
    public static final int NOTIFICATIONS_TYPE_REMOTE = 3;

    /**
     * ID канала уведомлений по умолчанию.
     */
    public static final String DEFAULT_CHANNEL_ID = "MRGS_DEFAULT_CHANNEL";

    /**
     * Название канала уведомлений по умолчанию.
     */
    public static final String DEFAULT_CHANNEL_NAME = "Default";

    /**
     * ID группы уведомлений по умолчанию.
     */
    public static final String DEFAULT_GROUP_ID = "MRGS_DEFAULT_CHANNEL_GROUP";

    /**
     * Название группы уведомлений по умолчанию.
     */
    public static final String DEFAULT_GROUP_NAME = "Default";
    // Volatile so a thread reading it outside the lock sees a fully constructed instance.
    private static volatile MRGSNotificationCenter instance = null;

    /**
     * Получить единственный инстанс класс MRGSNotificationCenter.
     *
     * @return инстанс MRGSNotificationCenter.
     */
    @NonNull
    public static MRGSNotificationCenter getInstance() {
        // Read once into a local so the fast path costs a single volatile read.
        MRGSNotificationCenter _instance = instance;

        if (_instance == null) {
            synchronized (MRGSNotificationCenter.class) {
                // Read again under the lock, because another thread may have created the instance
                // while this one waited.
                _instance = instance;

                if (_instance == null) {
                    // The instance is always a NotificationCenterImpl. It is published to the
                    // field only after construction completes.
                    _instance = new NotificationCenterImpl();
                    instance = _instance;
                }
            }
        }

        // Returns the local rather than re-reading the field, so the result is never null, as
        // @NonNull requires.
        return _instance;
    }

    /**
     * Включить все либо только местные или удаленные уведомления.
     *
     * @param type константа обозначающая тип уведомлений, с которыми необходимо производить манипуляцию.
     *             Может принимать следующие значения:
     *             {@link #NOTIFICATIONS_TYPE_ALL}, {@link #NOTIFICATIONS_TYPE_LOCAL} и {@link #NOTIFICATIONS_TYPE_REMOTE}.
     */
    public abstract void enableNotifications(int type);

    /**
     * Отключить все либо только местные или удаленные уведомления.
     *
     * @param type константа обозначающая тип уведомлений, с которыми необходимо производить манипуляцию.
     *             Может принимать следующие значения:
     *             {@link #NOTIFICATIONS_TYPE_ALL}, {@link #NOTIFICATIONS_TYPE_LOCAL} и {@link #NOTIFICATIONS_TYPE_REMOTE}.
     */
    public abstract void disableNotifications(int type);

    /**
     * Проверить включены ли все либо только местные или удаленные уведомления.
     *
     * @param type константа обозначающая тип уведомлений, с которыми необходимо производить манипуляцию.
     *             Может принимать следующие значения:
     *             {@link #NOTIFICATIONS_TYPE_ALL}, {@link #NOTIFICATIONS_TYPE_LOCAL} и {@link #NOTIFICATIONS_TYPE_REMOTE}.
     */
    public abstract boolean isNotificationsEnabled(int type);

    /**
     * Получить местную нотификацию по её ID.
     *
     * @param notificationId ID местной нотификации, которую надо получить.
     * @return Объект местной нотификации либо {@code null} если такой нотификации нет.
     */
    @Nullable
    public abstract MRGSPushNotification getLocalPush(int notificationId);

    /**
     * Получить все местные нотификации, хранящиеся в базе SDK.
     *
     * @return список всех нотификаций.
     */
    @NonNull
    public abstract MRGSList getAllLocalPushes();

    /**
     * Удалить из хранящихся в базе SDK локальную нотификацию по ее ID.
     *
     * @param notificationId ID местной нотификации, которую надо удалить.
     */
    public abstract void removeLocalPush(int notificationId);

    /**
     * Проверить включены ли у приложения нотификации.
     *
     * @param context контекст приложения
     * @return {@code true} если нотификации включены; {@code false} в остальных случаях.
     */
    public abstract boolean areNotificationsEnabled(@NonNull Context context);

    /**
     * Требует показать диалоговое окно с запросом разрешений на отображение
     * нотификаций.
     */
    public abstract void requestNotificationsPermissions();

    /**
     * Установить листенер, получающий результат запроса разрешения на отображение нотификаций.
     *
     * @param listener listener для уведомления о том было получено разрешение или нет
     */
    public abstract void setNotificationPermissionListener(@Nullable MRGSNotificationPermissionListener listener);

    // Returns the listener that receives the result of requestNotificationsPermissions(). It is
    // annotated @NonNull, so an implementation must return a listener object even after
    // setNotificationPermissionListener(null).
    @NonNull
    public abstract MRGSNotificationPermissionListener getNotificationPermissionListener();

    /**
     * Получить обработчик для местных нотификаций.
     *
     * @return обработчик местных нотификаций.
     */
    @NonNull
    public abstract MRGSPushNotificationHandler.MRGSPushNotificationDelegate getLocalDelegate();

    /**
     * Установить обработчик для местных нотификаций.
     *
     * @param delegate обработчик местных нотификаций.
     */
    public abstract void setLocalDelegate(@Nullable MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate);

    /**
     * Получить обработчик для местных групп нотификаций.
     *
     * @return обработчик местных групп нотификаций.
     */
    @NonNull
    public abstract MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegate getLocalGroupDelegate();

    /**
     * Установить обработчик для местных групп нотификаций.
     *
     * @param delegate обработчик местных групп нотификаций.
     */
    public abstract void setLocalGroupDelegate(@Nullable MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegate delegate);

    /**
     * Получить обработчик для удаленных нотификаций.
     *
     * @return обработчик удаленных нотификаций.
     */
    @NonNull
    public abstract MRGSPushNotificationHandler.MRGSPushNotificationDelegate getRemoteDelegate();

    /**
     * Установить обработчик для удаленных нотификаций.
     *
     * @param delegate обработчик удаленных нотификаций.
     */
    public abstract void setRemoteDelegate(@Nullable MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate);

    /**
     * Создать отображаемую пользователю местную нотификацию.
     *
     * @param notification данные для местной нотификации.
     */
    public abstract void addLocalPush(@NonNull MRGSPushNotification notification);

    /**
     * Проверить существует ли в базе SDK канал уведомлений.
     *
     * @param context   контекст приложения
     * @param channelID ID канала уведомлений.
     * @return {@code true} если канал существует; {@code false} - в обратном случае.
     */
    public abstract boolean isNotificationChannelExists(@NonNull Context context, @NonNull String channelID);

    /**
     * Удалить канал уведомлений из базы SDK.
     *
     * @param context   контекст приложения
     * @param channelID ID канала уведомлений.
     */
    public abstract void deleteNotificationChannel(@NonNull Context context, @NonNull String channelID);

    /**
     * Создать канал уведомлений и добавить его в базу SDK.
     *
     * @param context контекст приложения
     * @param channel экземпляр созданного вами канала уведомлений.
     */
    public abstract void createNotificationChannel(@NonNull Context context, @NonNull MRGSNotificationChannel channel);

    /**
     * Получить список каналов уведомлений, добавленных в базу SDK.
     *
     * @param context контекст приложения
     * @return список экземпляров каналов уведомлений, добавленных в базу SDK.
     */
    @NonNull
    public abstract List<MRGSNotificationChannel> getNotificationChannels(@NonNull Context context);

    /**
     * Проверить существует ли в базе SDK группа уведомлений.
     *
     * @param context контекст приложения
     * @param groupID ID группы уведомлений.
     * @return {@code true} если группа существует; {@code false} - в обратном случае.
     */
    public abstract boolean isNotificationGroupExists(@NonNull Context context, @NonNull String groupID);

    /**
     * Удалить указанную группу уведомлений из базы SDK.
     *
     * @param context контекст приложения
     * @param groupID ID группы уведомлений.
     */
    public abstract void deleteNotificationChannelGroup(@NonNull Context context, @NonNull String groupID);

    /**
     * Создать группу уведомлений и добавить ее в базу SDK.
     *
     * @param context экземпляр {@link Context}
     * @param group   экземпляр созданной вами группы уведомлений.
     */
    public abstract void createNotificationChannelGroup(@NonNull Context context, @NonNull MRGSNotificationChannelGroup group);

    /**
     * Получить список групп уведомлений, добавленных в базу SDK.
     *
     * @param context экземпляр {@link Context}
     * @return список групп уведомлений, добавленных в базу SDK.
     */
    @NonNull
    public abstract List<MRGSNotificationChannelGroup> getNotificationChannelGroups(@NonNull Context context);

    /**
     * Получить настройки нотификаций.
     *
     * @return настройки нотификаций либо {@code null}.
     */
    @Nullable
    public abstract MRGSNotificationSettings getNotificationSettings();

    /**
     * Получить путь к иконке, указанной в конфиге.
     *
     * @return путь к иконке, указанной в конфиге.
     */
    @Nullable
    public abstract String getPushIcon();

    /**
     * Получить путь к большой иконке, указанной в конфиге.
     *
     * @return путь к иконке, указанной в конфиге.
     */
    @Nullable
    public abstract String getPushLargeIcon();

    /**
     * Получить листенер, решающий, нужно ли показывать локальную или удаленную нотификацию пользователю.
     *
     * @return листенер, вызывающийся для каждой локальной или удаленной нотификации
     */
    @Nullable
    public abstract MRGSPushNotificationHandler.OnShouldShowNotificationListener getOnShouldShowListener();

    /**
     * Установить листенер, решающий, нужно ли показывать локальную или удаленную нотификацию пользователю.
     *
     * @param listener листенер, вызывающийся для каждой локальной или удаленной нотификации
     */
    public abstract void setOnShouldShowListener(@Nullable MRGSPushNotificationHandler.OnShouldShowNotificationListener listener);
}
