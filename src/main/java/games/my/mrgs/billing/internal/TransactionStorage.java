/*
 * Keeps validated purchases in their own shared preferences file, keyed by order id and user id.
 * Each entry holds the back end's JSON answer and the time the provider returned when it was
 * saved. save replaces any earlier entry under the same key, and find rebuilds a record from it.
 */
package games.my.mrgs.billing.internal;

import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import games.my.mrgs.utils.MRGSSharedPreferences;
import games.my.mrgs.utils.optional.Provider;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Validated purchases that stay with the user (subscriptions, non-consumables), by order id and
 * user, with the time they were saved (from the time provider); kept in shared preferences.
 */
public final class TransactionStorage {
    private final SharedPreferences preferences = MRGSSharedPreferences.newInstance("games.my.mrgs.billing.transactions");
    private final Provider<Long> time;

    public TransactionStorage(Provider<Long> time) {
        this.time = time;
    }

    public void save(TransactionRecord record) {
        try {
            // The provider is read at save time, so each entry carries the moment of its last
            // save.
            JSONObject entry = new JSONObject().put("originalJson", record.getOriginalJson()).put("time", time.get());
            preferences.edit().putString(key(record.getOrderId(), record.getCustomerId()), entry.toString()).apply();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Nullable
    public TransactionRecord find(String orderId, @Nullable String userId) {
        // Returns null when no entry exists for that order and user, or when the entry lacks
        // "originalJson" or cannot be parsed.
        String entry = preferences.getString(key(orderId, userId), null);
        if (entry == null) {
            return null;
        }
        try {
            // The rebuilt record's customer id is "" when userId is null, matching how key stored
            // it.
            return new TransactionRecord(orderId, userId != null ? userId : "", new JSONObject(entry).getString("originalJson"));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * A null user maps to an empty id. For example, order "A1" with no user gives "A1/", the same
     * key as a record saved with an empty customer id.
     */
    private static String key(String orderId, @Nullable String userId) {
        return orderId + "/" + (userId != null ? userId : "");
    }
}
