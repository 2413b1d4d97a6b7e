/*
 * Persists showcase roller data in the private SharedPreferences file "mrgs.showcase.ads": the
 * last loaded roller with its load time, and a history of shown rollers stored as a JSON array of
 * RollerAdsEntity records under "roller_ads_shown". updateStorage upgrades older layouts before
 * they are read. It infers a missing version number, then moves version 1 data, where the history
 * was a single JSON object, to version 2. Saving a shown roller merges it by id with any stored
 * record, and adding a new one to a full history of 12 evicts the record with the smallest
 * timestamp. Every write uses apply.
 */
package games.my.mrgs.showcase.internal.data.storage;

import android.content.Context;
import android.content.SharedPreferences;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.showcase.internal.data.RollerAds;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowcaseStorage {

    private static final String TAG = "ShowcaseStorage";

    private final Context context;

    public ShowcaseStorage(Context appContext) {
        this.context = appContext;
    }

    /**
     * fixStorageVersion must run first so that data written before versions were recorded is
     * stamped 1 and then migrated. Only a store with none of the old keys is stamped 2 directly.
     * For example, prefs holding "roller_ads_shown" but no version become version 1 and then pass
     * through migrationFrom1To2.
     */
    public void updateStorage() {
        SharedPreferences pref = getPrefs();
        fixStorageVersion(pref);
        // Reads the version again because fixStorageVersion may have just set it; apply updates
        // the in-memory values at once, so this read sees that 1.
        int version = pref.getInt("version", -1);
        if (version == -1) {
            // new storage
            // by default
            pref.edit().putInt("version", 2).apply();
        } else if (version < 2) {
            onMigration(pref, version);
        }
    }

    void fixStorageVersion(SharedPreferences pref) {
        int version = pref.getInt("version", -1);
        // Version 1 was not recorded during migration
        // use the current data for deduce the version
        if (version == -1) {
            // The non-short-circuit | checks all three keys. Any one of them means the data
            // predates version tracking.
            boolean isVersionFixed = pref.contains("roller_ads")
                    | pref.contains("roller_ads_shown")
                    | pref.contains("timestamp");
            if (isVersionFixed) {
                pref.edit().putInt("version", 1).apply();
            }
        }
    }

    void onMigration(SharedPreferences pref, int oldVersion) {
        // apply all migration from current to the latest
        // by migrate data in the storage
        if (oldVersion < 2) {
            migrationFrom1To2(pref);
        }
    }

    void migrationFrom1To2(SharedPreferences pref) {
        // migration from json object to json array
        String data = pref.getString("roller_ads_shown", null);
        // Wraps a single stored object in a one-element array; for example {"id":"r1"} becomes
        // [{"id":"r1"}]. Data that is empty or already starts with "[" is kept as it is, and the
        // version moves to 2 in the same edit.
        if (MRGSStringUtils.isNotEmpty(data)
                && data.startsWith("{")) {
            data = "[" + data + "]";
        }
        pref.edit().putString("roller_ads_shown", data).putInt("version", 2).apply();
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences("mrgs.showcase.ads", Context.MODE_PRIVATE);
    }

    /**
     * Returns null when nothing is stored or the stored text fails to parse; any exception from
     * parsing or from the RollerAds constructor is logged rather than thrown.
     */
    public RollerAds readLastLoadedRollerAds() {
        SharedPreferences pref = getPrefs();
        String data = pref.getString("roller_ads", null);
        if (MRGSStringUtils.isEmpty(data)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(data);
            return new RollerAds(json);
        } catch (Exception e) {
            MRGSLog.error(TAG + " readLastLoadedRollerAds failed to parse: " + data, e);
            return null;
        }
    }

    /**
     * Writes the roller and the current time in milliseconds in one edit, so readTimestamp
     * reflects this save; clearLastLoadedRollerAds removes the same two keys together.
     */
    public void saveLastLoadedRollerAds(RollerAds roller) {
        JSONObject jsonRoller = roller.toJson();
        getPrefs().edit()
                .putString("roller_ads", jsonRoller.toString())
                .putLong("timestamp", System.currentTimeMillis())
                .apply();
    }

    public long readTimestamp() {
        SharedPreferences pref = getPrefs();
        return pref.getLong("timestamp", 0);
    }

    public void clearLastLoadedRollerAds() {
        getPrefs().edit().remove("roller_ads").remove("timestamp").apply();
    }

    /**
     * Finds one roller in the shown history by id. Returns null for an empty id, unreadable
     * history, an empty array, no match, or a failed parse. The "[]" default makes an absent key
     * behave like an empty history.
     */
    public RollerAds readShowedRollerAds(String rollerId) {
        if (MRGSStringUtils.isEmpty(rollerId)) {
            return null;
        }
        SharedPreferences pref = getPrefs();
        String shownRollersStr = pref.getString("roller_ads_shown", "[]");
        final JSONArray arButtons;
        try {
            arButtons = new JSONArray(shownRollersStr);
        } catch (JSONException e) {
            MRGSLog.error(TAG + " readShownRollerAds, failed read history", e);
            return null;
        }

        if (arButtons.length() == 0) {
            return null;
        }
        JSONObject rollerObject = null;
        // The scan stops at the first element whose id matches. Elements that are not objects or
        // lack "id" are logged and skipped.
        for (int i=0; i<arButtons.length(); i++) {
            try {
                JSONObject json = arButtons.getJSONObject(i);
                String id = json.getString("id");
                if (id.equals(rollerId)) {
                    rollerObject = json;
                    break;
                }
            } catch (JSONException e) {
                MRGSLog.error(TAG + " readShownRollerAds, failed read roller", e);
            }
        }
        if (rollerObject == null) {
            return null;
        }
        RollerAds roller = null;
        try {
            RollerAdsEntity rEntity = RollerAdsEntity.fromJson(rollerObject);
            roller = new RollerAds(rEntity);
        } catch (JSONException e) {
            MRGSLog.error(TAG + " readShownRollerAds, failed parse roller", e);
        }
        return roller;
    }

     /**
      * Does a read-modify-write of the whole history: it loads every stored roller, merges or
      * appends this one, and rewrites the complete array.
      */
     public void saveShowedRollerAds(RollerAds roller) {
        if (roller == null || MRGSStringUtils.isEmpty(roller.getId())) {
            return;
        }
        RollerAdsEntity rEntity = RollerAdsEntity.fromRollerAds(roller);
        List rollers = readAllShowedRollers();

        RollerAdsEntity rOld = null;
        for (Iterator ir = rollers.iterator(); ir.hasNext();) {
            RollerAdsEntity r = (RollerAdsEntity)ir.next();
            if (rEntity.getId().equals(r.getId())) {
                rOld = r;
                break;
            }
        }
        // For a new id, a history already holding 12 rollers loses its oldest one first. Starting
        // from at most 12 entries, the history therefore still has at most 12 after the add.
        if (rOld == null) {
            // new roller
            // limit number of rollers in storage
            if (rollers.size() >= 12) {
                removeOneOldestRoller(rollers);
            }
            rEntity.setTimestamp(System.currentTimeMillis());
            rollers.add(rEntity);
        } else {
            // migrate campaigns
            rOld.addCampaigns(rEntity.getCampaigns());
            rOld.setTimestamp(System.currentTimeMillis());
        }

        // A roller that fails to serialize is logged and left out of the rewritten history.
        JSONArray json = new JSONArray();
        for(RollerAdsEntity r : (List<RollerAdsEntity>) rollers) {
            try {
                json.put(r.toJson());
            } catch (JSONException e) {
                MRGSLog.error(TAG + " saveShownRollerAds, failed read roller", e);
            }
        }

        getPrefs().edit().putString("roller_ads_shown", json.toString()).apply();
     }

    /**
     * Returns a raw list of RollerAdsEntity. A missing key or an unparseable array gives an empty
     * list, and elements that fail to parse are logged and skipped.
     */
    List readAllShowedRollers() {
        List rollerAds = new ArrayList();
        SharedPreferences pref = getPrefs();
        String data = pref.getString("roller_ads_shown", null);
        JSONArray shownRollers;
        if (data != null) {
            try {
                shownRollers = new JSONArray(data);
            } catch (JSONException e) {
                MRGSLog.error(TAG + " readAllRollers, failed read roller", e);
                shownRollers = null;
            }
            if (shownRollers != null) {
                for (int i=0; i<shownRollers.length(); i++) {
                    try {
                        JSONObject json = shownRollers.getJSONObject(i);
                        RollerAdsEntity roller = RollerAdsEntity.fromJson(json);
                        rollerAds.add(roller);
                    } catch (JSONException e) {
                        MRGSLog.error(TAG + " readAllRollers, failed parse roller", e);
                    }
                }
            }
        }
        return rollerAds;
    }

    /**
     * Picks the smallest timestamp, and the strict > keeps the first one found on ties. Rollers
     * stored without a timestamp (0) go first, and an empty list is left unchanged.
     */
    void removeOneOldestRoller(List rollers) {
        RollerAdsEntity roller = null;
        for (Iterator ir = rollers.iterator(); ir.hasNext();) {
            RollerAdsEntity r = (RollerAdsEntity)ir.next();
            if (roller == null || roller.getTimestamp() > r.getTimestamp()) {
                roller = r;
            }
        }
        if (roller != null) {
            rollers.remove(roller);
        }
    }

    /**
     * Clears every key, including "version", so the next updateStorage treats the store as new and
     * writes version 2.
     */
    public void reset() {
        getPrefs().edit().clear().apply();
    }
}
