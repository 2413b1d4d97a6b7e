/*
 * Stores, per sku, a JSON entry with the purchase's payload and the current SDK user's id in a
 * dedicated shared preferences file. Writing the same sku again replaces its entry. Both getters
 * read a single field from that entry.
 */
package games.my.mrgs.billing.internal;

import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSUsers;
import games.my.mrgs.utils.MRGSSharedPreferences;
import games.my.mrgs.utils.optional.Optional;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payload of the last purchase of each sku, with the SDK user who bought it; kept in shared
 * preferences, so a purchase that completes after a restart still finds them.
 */
public final class PayloadStorage {
    private final SharedPreferences preferences = MRGSSharedPreferences.newInstance("games.my.mrgs.billing.payloads");

    public void putPayload(String sku, @Nullable String payload) {
        try {
            // putOpt leaves out a null payload or a missing user id, so the matching getter later
            // returns empty; for example, {"userId":"42"} is stored when no payload was given.
            JSONObject entry = new JSONObject().putOpt("payload", payload)
                    .putOpt("userId", MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(null));
            // apply writes to disk asynchronously, but reads in this process see the new value at
            // once.
            preferences.edit().putString(sku, entry.toString()).apply();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public Optional<String> getPayload(@Nullable String sku) {
        return read(sku, "payload");
    }

    public Optional<String> retrieveUserFromPayload(String sku) {
        return read(sku, "userId");
    }

    /**
     * A null sku, an absent entry, a missing field or an unparsable entry all give empty rather
     * than an error.
     */
    private Optional<String> read(@Nullable String sku, String key) {
        String entry = sku != null ? preferences.getString(sku, null) : null;
        if (entry == null) {
            return Optional.empty();
        }
        try {
            JSONObject json = new JSONObject(entry);
            return Optional.ofNullable(json.has(key) ? json.getString(key) : null);
        } catch (JSONException e) {
            return Optional.empty();
        }
    }
}
