/*
 * Keeps a persistent record of grouped notifications. Three maps keyed by group id hold parallel
 * lists of messages, notification ids and payloads, newest first. A single instance is created
 * lazily from the app's writable path and filled from disk. Each add, remove and clearAll rewrites
 * all three files. The files hold Java-serialized maps passed through MRGS.encode; loading
 * reverses this, and any file that is missing or unreadable leaves its map empty.
 */
package games.my.mrgs.notifications.internal;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.utils.MRGSFileManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

class MRGSPushNotificationGrouping {

    /**
     * add and remove update all three maps together, so index i in each group's lists refers to
     * the same notification.
     */
    final private Map mGroupMessages = new Hashtable(); // group id -> (list of msgs)
    final private Map mGroupIds = new Hashtable(); // group id -> (list of ids)
    final private Map mGroupPayloads = new Hashtable(); // group id -> (list of payloads)

    private static MRGSPushNotificationGrouping mInstance = null;

    private String mSavePath = null;

    private MRGSPushNotificationGrouping() {
        /* cannot create instance from outside this class */
    }

    /**
     * The context is used only on the first call, to set the save path; later calls ignore it.
     */
    synchronized static MRGSPushNotificationGrouping instance(Context context) {
        if (mInstance == null) {
            MRGSLog.d("MRGSPushNotificationGrouping instance has been created");
            mInstance = new MRGSPushNotificationGrouping();
            mInstance.mSavePath = MRGSFileManager.getWritableAppPath(context);
            mInstance.load();
        }

        return mInstance;
    }

    void add(int groupId, int notificationId, MRGSMap payload, String msg) {
        // Group id 0 means ungrouped, so nothing is stored or written.
        if (groupId == 0) return;

        MRGSLog.d(String.format("MRGSPushNotificationGrouping add message: { group: %d, id: %d, msg: %s }", groupId, notificationId, msg));

        List msgs = null;
        if (mGroupMessages.containsKey(groupId)) {
            msgs = (List) mGroupMessages.get(groupId);
        } else {
            msgs = new ArrayList();
            mGroupMessages.put(groupId, msgs);
        }
        // Groups are sorted newest -> oldest
        msgs.add(0, msg);

        List ids;
        if (mGroupIds.containsKey(groupId)) {
            ids = (List) mGroupIds.get(groupId);
        } else {
            ids = new ArrayList();
            mGroupIds.put(groupId, ids);
        }
        // Ids and payloads are also inserted at the front, keeping index 0 the newest in every
        // list.
        ids.add(0, notificationId);

        List list;
        if (mGroupPayloads.containsKey(groupId)) {
            list = (List) mGroupPayloads.get(groupId);
        } else {
            list = new ArrayList();
            mGroupPayloads.put(groupId, list);
        }
        list.add(0, payload);

        // Every add rewrites all three files, including the ones whose content did not change.
        store();
    }

    boolean isGroupVisible(int groupId) {
        return mGroupIds.containsKey(groupId);
    }

    /**
     * Returns the last element, which is the oldest because inserts go to the front. For example,
     * ids [12, 9, 4] give 4. The result is 0 when the group is absent or empty.
     */
    int getNotificationId(int groupId) {
        if (!mGroupIds.containsKey(groupId))
            return 0;
        List ids = (List) mGroupIds.get(groupId);
        if (ids.size() == 0)
            return 0;
        return (int) ids.get(ids.size() - 1);
    }

    /**
     * The stored list itself is returned, not a copy, so a caller that mutates it changes the
     * record. This is why the click handler copies the lists before calling remove. A group with
     * no list gets a fresh, unstored empty list.
     */
    List getGroupMessages(int groupId) {
        if (mGroupMessages.containsKey(groupId))
            return (List) mGroupMessages.get(groupId);
        else
            return new ArrayList();
    }

    List getGroupIds(int groupId) {
        if (mGroupIds.containsKey(groupId))
            return (List) mGroupIds.get(groupId);
        else
            return new ArrayList();
    }

    List getGroupPayloads(int groupId) {
        if (mGroupPayloads.containsKey(groupId))
            return (List) mGroupPayloads.get(groupId);
        else
            return new ArrayList();
    }

    void remove(int groupId) {
        if (groupId == 0) return;

        MRGSLog.d("MRGSPushNotificationGrouping remove group " + groupId);

        if (mGroupMessages.containsKey(groupId))
            mGroupMessages.remove(groupId);

        if (mGroupIds.containsKey(groupId))
            mGroupIds.remove(groupId);

        if (mGroupPayloads.containsKey(groupId))
            mGroupPayloads.remove(groupId);

        store();
    }

    void clearAll(Context context) {
        MRGSLog.d("MRGSPushNotificationGrouping clear all");
        mGroupMessages.clear();
        mGroupIds.clear();
        mGroupPayloads.clear();
        store();
        // Storage is already cleared before this step. If cancelling fails, the error is only
        // logged.
        try {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        } catch (Throwable e) {
            MRGSLog.error(e);
        }
    }

    private void store() {
        saveMap(mGroupMessages, mSavePath + "push_groups_msgs.dat");
        saveMap(mGroupIds, mSavePath + "push_groups_ids.dat");
        saveMap(mGroupPayloads, mSavePath + "push_group_payloads.dat");
    }

    /**
     * loadMap returns null for a missing or unreadable file, and in that case the matching map
     * stays empty after clear.
     */
    private void load() {
        Map groupMessages = loadMap(mSavePath + "push_groups_msgs.dat");
        mGroupMessages.clear();
        if (groupMessages != null)
            mGroupMessages.putAll(groupMessages);

        Map groupIds = loadMap(mSavePath + "push_groups_ids.dat");
        mGroupIds.clear();
        if (groupIds != null)
            mGroupIds.putAll(groupIds);

        Map groupPayloads = loadMap(mSavePath + "push_group_payloads.dat");
        mGroupPayloads.clear();
        if (groupPayloads != null)
            mGroupPayloads.putAll(groupPayloads);
    }

    /**
     * Serialization errors are only logged. The file is still written from whatever bytes the
     * buffer holds.
     */
    private static void saveMap(Map map, String filepath) {
        {
            byte[] byteArray = null;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = null;
            try {
                oos = new ObjectOutputStream(bos);
            } catch (IOException e) {
                Log.e("MRGService", e.getMessage(), e);
            }
            if (oos != null) {
                try {
                    oos.writeObject(map);
                    oos.close();
                } catch (IOException e) {
                    Log.e("MRGService", e.getMessage(), e);
                }
            }
            byteArray = bos.toByteArray();
            // The same key must be passed to MRGS.decode in loadMap, or stored data cannot be read
            // back.
            byteArray = MRGS.encode(byteArray, MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).getBytes());
            MRGSFileManager.writeFile(byteArray, filepath);
        }
    }

    /**
     * Returns null when the file is absent or decoding yields null. It also returns null when the
     * stream header or readObject throws: failed is cleared only after the header is read and set
     * again if readObject throws.
     */
    private static Map loadMap(String filepath) {
        Map retval = null;
        byte[] readArray = MRGSFileManager.readFile(filepath);
        if (readArray != null) {
            boolean failed = true;
            Map decoded = null;

            readArray = MRGS.decode(readArray, MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).getBytes());

            if (readArray != null) {
                ByteArrayInputStream bis = new ByteArrayInputStream(readArray);
                ObjectInputStream ois = null;
                try {
                    ois = new ObjectInputStream(bis);
                    failed = false;
                } catch (Throwable e) {
                    Log.e("MRGService", e.getMessage(), e);
                }

                if (ois != null) {
                    try {
                        decoded = (Map) ois.readObject();
                        ois.close();
                    } catch (Throwable e) {
                        Log.e("MRGService", e.getMessage(), e);
                        failed = true;
                    }
                }

                if (!failed)
                    retval = decoded;
            }
        }

        return retval;
    }
}
