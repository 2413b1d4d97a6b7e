/*
 * Passes push notification clicks, receipts and group clicks to delegates set by the app, and
 * holds events that arrive before a delegate exists. Each wrapper keeps its pending events in
 * memory and rewrites them to an encoded file through saveList, so events survive a restart. The
 * wrapper constructor loads that file and then deletes it. setDelegate replays pending events in
 * arrival order, then clears the list and the file. The class also caches the push token in an
 * encoded file. The permission wrapper holds the latest grant result until a listener is set.
 */
package games.my.mrgs.notifications;

import android.util.Log;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class MRGSPushNotificationHandler {
    private static final String TAG = "[" + MRGSPushNotificationHandler.class.getSimpleName() + "] ";

    /**
     * Built when the class loads, with the prefix "Push", so "PushpendingNotifications.buf" is
     * read and removed at that point.
     */
    private static MRGSPushNotificationDelegateWrappter _delegate = new MRGSPushNotificationDelegateWrappter("Push");

    public static void setDelegate(MRGSPushNotificationDelegate delegate) {
        _delegate.setDelegate(delegate);
    }

    public static MRGSPushNotificationDelegate getDelegate() {
        return _delegate;
    }

    /**
     * An empty string means not yet loaded: getToken reads the file again on every call while the
     * token stays empty.
     */
    private static String token = "";

    static String getTokenPath() {
        return MRGSFileManager.getPastboardPath() + "token.dat";
    }

    public static String getToken() {
        if (MRGSStringUtils.isEmpty(token)) {
            token = readToken();
        }
        return token;
    }

    /**
     * Returns "" when the file is missing or decoding fails; bytes become text with the platform
     * default charset, which matches saveToken.
     */
    static String readToken() {
        final String path = getTokenPath();
        byte[] messList = MRGSFileManager.readFile(path);
        if (messList == null) {
            return "";
        }

        byte[] decode = MRGS.decode(messList, MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes());
        if (decode == null) {
            return "";
        }

        return new String(decode, Charset.defaultCharset());
    }

    /** Keeps a new push token where getToken() reads it, encoded as readToken decodes it. */
    public static void saveToken(String newToken) {
        byte[] encoded = MRGS.encode(newToken.getBytes(Charset.defaultCharset()), MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes());
        MRGSFileManager.writeFile(encoded, getTokenPath());
        token = newToken;
    }

    /**
     * Serializes the whole list on each call, so the file always holds the full current pending
     * list rather than an appended entry; an IOException is only logged and the previous file
     * stays as it was.
     */
    static private void saveList(List list, String fileName) {
        MRGSLog.d("PushNotifications save size: " + list.size());

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(list);

            byte[] res = MRGS.encode(byteArrayOutputStream.toByteArray(), MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).getBytes());

            final String path = MRGSFileManager.getWritableAppPath() + fileName;
            MRGSFileManager.writeFile(res, path);

        } catch (IOException e) {
            MRGSLog.error(e);
        }
    }

    /**
     * Reverses saveList and returns null when the file is missing, decoding fails or
     * deserialization throws for any reason; callers treat null as nothing pending.
     */
    static private List loadList(String fileName) {
        MRGSLog.d("PushNotifications load: " + fileName);

        final String path = MRGSFileManager.getWritableAppPath() + fileName;
        byte[] fileContent = MRGSFileManager.readFile(path);
        if (fileContent == null) {
            return null;
        }

        byte[] res = MRGS.decode(fileContent, MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).getBytes());

        if (res == null) {
            return null;
        }

        List list;

        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(res);
            ObjectInputStream ois = new ObjectInputStream(bais);
            list = (List) ois.readObject();
            return list;
        } catch (Exception e) {
            Log.e("MRGService", e.getMessage(), e);
            return null;
        }
    }

    static private void resetPendingNotifications(String fileName) {
        MRGSLog.d("PushNotifications reset store");
        final String path = MRGSFileManager.getWritableAppPath() + fileName;
        MRGSFileManager.deleteFile(path);
    }

    /**
     * Обертка над обработчиком нотификаций, сохраняющая события до установки делегата.
     */
    public static class MRGSPushNotificationDelegateWrappter implements MRGSPushNotificationDelegate {
        /**
         * A synchronized list; setDelegate holds its lock explicitly while iterating, as
         * Collections.synchronizedList requires for iteration.
         */
        private final List _pendingNotify;
        private final String _notificationsFile;
        private MRGSPushNotificationDelegate _exDelegate;

        public MRGSPushNotificationDelegateWrappter(String prefixNotificationFile) {
            // Example: the prefix "Push" gives the file name "PushpendingNotifications.buf".
            _notificationsFile = prefixNotificationFile + "pendingNotifications.buf";
            _pendingNotify = Collections.synchronizedList(new ArrayList());

            List list = loadList(_notificationsFile);

            if (list != null) {
                _pendingNotify.addAll(list);
                MRGSLog.d("PushNotifications addAll size: " + _pendingNotify.size());
            }

            // Deleted right after loading, so restored events exist only in memory until the next
            // stored event rewrites the file.
            resetPendingNotifications(_notificationsFile);
        }

        public void setDelegate(MRGSPushNotificationDelegate exNotifyHandler) {
            MRGSLog.d("PushNotifications setDelegateEx " + exNotifyHandler);

            // Assigned before the empty check, so passing null switches the wrapper back to
            // storing events.
            _exDelegate = exNotifyHandler;

            if (exNotifyHandler == null || _pendingNotify.isEmpty()) return;

            MRGSLog.d(String.format("PushNotifications setDelegateEx has %d pending notifications. Sending to delegate ", _pendingNotify.size()));

            synchronized (_pendingNotify) {
                // Replays pending events in the order they arrived, each through the method it was
                // recorded for.
                for (Object obj : _pendingNotify) {
                    PendingNotify pending = (PendingNotify) obj;

                    switch (pending._method) {
                        case CLICK_NOTIFICATION:
                            MRGSLog.d("PushNotifications ex notify click");
                            _exDelegate.clickOnNotification(pending._idNotify,
                                    pending._title,
                                    pending._msg,
                                    pending._developerPayload,
                                    pending._isLocal);
                            // Replayed clicks, like live ones, are also reported to the service.
                            notifyOfClickOnNotification(pending._developerPayload);
                            break;
                        case RECEIVED_NOTIFICATION:
                            MRGSLog.d("PushNotifications ex notify receive");
                            _exDelegate.receivedNotification(pending._idNotify,
                                    pending._title,
                                    pending._msg,
                                    pending._developerPayload,
                                    pending._isLocal);
                            break;
                    }
                }

                // Cleared and deleted only after every pending event has been delivered.
                _pendingNotify.clear();
                resetPendingNotifications(_notificationsFile);
            }
        }

        @Override
        public void clickOnNotification(int idNotify, String title, String msg, MRGSMap developerPayload, boolean isLocal) {
            // Recorded for every click when it arrives, whether it is passed on or stored, so a
            // replay in setDelegate does not record it a second time.
            MRGSMetrics.addMetric(-7, 1, 0, idNotify);

            //Пока делегат не установлен, событие сохраняется, чтобы передать его позже.
            if (_exDelegate == null) {
                MRGSLog.d("PushNotifications clickOnNotificationGroup store");

                _pendingNotify.add(new PendingNotify(idNotify,
                        title,
                        msg,
                        developerPayload,
                        isLocal,
                        PendingNotify.METHOD.CLICK_NOTIFICATION));
                // Rewrites the file with the whole pending list, including the event just added.
                saveList(_pendingNotify, _notificationsFile);
            }

            if (_exDelegate != null) {
                MRGSLog.d("PushNotifications clickOnNotificationGroup to extended delegate");
                _exDelegate.clickOnNotification(idNotify, title, msg, developerPayload, isLocal);
                // A stored click reaches the service when setDelegate replays it.
                notifyOfClickOnNotification(developerPayload);
            }
        }

        @Override
        public void receivedNotification(int idNotify, String title, String msg, MRGSMap developerPayload, boolean isLocal) {
            // Received events are stored or passed on like clicks, but record no metric and are
            // not reported to the service.
            if (_exDelegate == null) {
                MRGSLog.d("PushNotifications receivedNotification store");

                _pendingNotify.add(new PendingNotify(idNotify,
                        title,
                        msg,
                        developerPayload,
                        isLocal,
                        PendingNotify.METHOD.RECEIVED_NOTIFICATION));
                saveList(_pendingNotify, _notificationsFile);
            }

            if (_exDelegate != null) {
                MRGSLog.d("PushNotifications receivedNotification to extended delegate");
                _exDelegate.receivedNotification(idNotify, title, msg, developerPayload, isLocal);
            }
        }

        /**
         * Casts the service instance to MRGServiceImpl to reach onNotificationClicked.
         */
        private void notifyOfClickOnNotification(MRGSMap developerPayload) {
            MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
            service.onNotificationClicked(developerPayload);
        }

        /**
         * Must be Serializable for ObjectOutputStream; saveList succeeds only if every field
         * value, including the MRGSMap payload, is serializable as well, otherwise writeObject
         * throws and the failure is only logged.
         */
        private static class PendingNotify implements Serializable {
            final int _idNotify;
            final String _title;
            final String _msg;
            final boolean _isLocal;
            final PendingNotify.METHOD _method;

            final MRGSMap _developerPayload;

            /**
             * The recorded kind decides which delegate method setDelegate calls on replay.
             */
            enum METHOD {
                CLICK_NOTIFICATION,
                RECEIVED_NOTIFICATION
            }

            PendingNotify(
                    int idNotify,
                    String title,
                    String msg,
                    MRGSMap developerPayload,
                    boolean isLocal,
                    PendingNotify.METHOD method
            ) {
                _idNotify = idNotify;
                _title = title;
                _msg = msg;
                _isLocal = isLocal;
                _method = method;
                _developerPayload = developerPayload;
            }
        }
    }


    public interface MRGSPushNotificationDelegate {
        void clickOnNotification(int notificationId, String title, String msg, MRGSMap developerPayload, boolean isLocal);

        void receivedNotification(int notificationId, String title, String msg, MRGSMap developerPayload, boolean isLocal);
    }

    /**
     * Обертка над листенером результата запроса разрешения на нотификации.
     * Сохраняет результат, пока листенер не установлен.
     */
    public static class MRGSNotificationPermissionListenerWrapper implements MRGSNotificationPermissionListener {

        private MRGSNotificationPermissionListener exListener;

        /**
         * Boxed so that null can mean no result is waiting.
         */
        private Boolean isGranted;

        public void setListener(MRGSNotificationPermissionListener exListener) {
            MRGSLog.d("PushNotificationCenterAuthorization set listener: " + exListener);
            this.exListener = exListener;

            // A waiting result is delivered once to the new listener, then cleared so it is not
            // delivered again.
            if (exListener != null && isGranted != null) {
                exListener.onGrandNotificationsResult(isGranted);
                isGranted = null;
            }
        }

        @Override
        public void onGrandNotificationsResult(boolean isGranded) {
            // Without a listener only the latest result is kept; a second result overwrites the
            // first.
            if (exListener == null) {
                isGranted = isGranded;
                return;
            }

            exListener.onGrandNotificationsResult(isGranded);
        }
    }

    public static class MRGSPushNotificationGroupDelegateWrapper implements MRGSPushNotificationGroupDelegate {
        /**
         * Holds PendingNotification entries and is serialized whole by saveList after each stored
         * click.
         */
        private final LinkedList _pendingNotifications;
        private final String _notificationsFile;
        private MRGSPushNotificationGroupDelegate _exDelegate;

        @SuppressWarnings("unchecked")
        public MRGSPushNotificationGroupDelegateWrapper(String prefixNotificationFile) {
            // Uses its own suffix, so a group wrapper and a single-notification wrapper with the
            // same prefix write separate files.
            _notificationsFile = prefixNotificationFile + "pendingGroupNotifications.buf";
            _pendingNotifications = new LinkedList();

            List list = loadList(_notificationsFile);

            if (list != null) {
                _pendingNotifications.addAll(list);
            }

            resetPendingNotifications(_notificationsFile);
        }

        @Override
        public void clickOnNotificationGroup(int groupId, List<Integer> notificationIds, List<MRGSMap> developerPayloads, boolean isLocal) {
            // Until a delegate is set, each group click is added to the list and the file is
            // rewritten.
            if (_exDelegate == null) {
                MRGSLog.d("MRGSPushNotificationGroupDelegateWrapper clickOnNotificationGroup store pending notification");

                _pendingNotifications.add(new PendingNotification(groupId, notificationIds, developerPayloads, isLocal));
                saveList(_pendingNotifications, _notificationsFile);
            }

            if (_exDelegate != null) {
                MRGSLog.d("MRGSPushNotificationGroupDelegateWrapper clickOnNotificationGroup to extended delegate");
                _exDelegate.clickOnNotificationGroup(groupId, notificationIds, developerPayloads, isLocal);
            }
        }

        public void setDelegate(MRGSPushNotificationGroupDelegate delegate) {
            MRGSLog.d("MRGSPushNotificationGroupDelegateWrapper setDelegate " + delegate);

            _exDelegate = delegate;

            // Assigned before the check, so setting null makes later group clicks pile up again.
            if (delegate == null || _pendingNotifications.isEmpty()) return;

            MRGSLog.d(String.format("MRGSPushNotificationGroupDelegateWrapper setDelegate has %d pending notifications. Sending to delegate ", _pendingNotifications.size()));

            // Replays in arrival order; unlike single clicks, group clicks record no metric and
            // are not reported to the service.
            for (Object obj : _pendingNotifications) {
                PendingNotification pendingNotification = (PendingNotification) obj;
                _exDelegate.clickOnNotificationGroup(pendingNotification._groupId, pendingNotification._notificationIds, pendingNotification._developerPayload, pendingNotification._isLocal);
            }

            _pendingNotifications.clear();
            resetPendingNotifications(_notificationsFile);
        }

        /**
         * Keeps the caller's lists by reference; their contents are copied to disk only when
         * saveList serializes the pending list.
         */
        private static class PendingNotification implements Serializable {
            final int _groupId;
            final List<Integer> _notificationIds;
            final List<MRGSMap> _developerPayload;
            final boolean _isLocal;

            /**
             * Takes a raw List for notificationIds and assigns it to a List<Integer> field without
             * a check, so element types are not verified here.
             */
            public PendingNotification(int groupId, List notificationIds, List<MRGSMap> developerPayload, boolean isLocal) {
                _groupId = groupId;
                _notificationIds = notificationIds;
                _isLocal = isLocal;
                _developerPayload = developerPayload;
            }
        }
    }


    public interface MRGSPushNotificationGroupDelegate {
        /**
         Вызывается при нажатии на группу нотификаций.
         @param groupId - группа
         @param notificationIds - идентификаторы нотификаций
         @param developerPayloads - пользовательские данные нотификаций
         @param isLocal - is local
         */
        void clickOnNotificationGroup(int groupId, List<Integer> notificationIds, List<MRGSMap> developerPayloads, boolean isLocal);
    }

    /**
     * Коллбэк для нотификации.
     */
    public interface OnShouldShowNotificationListener {
        /**
         * Вызывается при получении нотификаций. Если вернет false, нотификация не будет отображена
         * пользователю.
         *
         * @return {@code true} если нотификация будет отображена, {@code false} иначе
         */
        boolean onShouldShowNotification(MRGSPushNotification notification, boolean isLocal);
    }

}
