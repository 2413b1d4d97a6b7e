/*
 * Persists COPPA state in a private SharedPreferences file: a list of pending e-mail entries and
 * two one-way boolean flags. The list is stored as a JSON array that is passed through
 * MRGS.encode, with a key derived by encryptString, and then Base64-encoded. writeEmails and
 * readEmails are the round trip for that list. Writing an empty list removes the stored entry, so
 * hasSavedPendingEmails then reports false. clearEmails drops only the list, while clear wipes the
 * flags as well.
 */
package games.my.mrgs.coppa.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import games.my.mrgs.MRGS;
import games.my.mrgs.utils.MRGSStringUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoppaStorage {

    // Obfuscated key material for the stored e-mail list (placeholder values)
    private static final int[] ENCRYPT_BUFFER = new int[]{
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };

    private final Context context;

    public CoppaStorage(Context context) {
        // Prefers the application context and falls back to the given one when
        // getApplicationContext returns null.
        this.context = (context.getApplicationContext() != null) ?
                context.getApplicationContext() : context;
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences("mrgs.coppa", Context.MODE_PRIVATE);
    }

    /**
     * Returns an empty list when nothing is stored or the decoded text is not a JSON array.
     * Entries that fail to parse are logged and skipped, so the result can be shorter than the
     * stored array.
     */
    public List<Email> readEmails() {
        List<Email> result = new ArrayList<>();
        SharedPreferences prefs = getPrefs();
        String encoded = prefs.getString("emails", null);

        JSONArray array = null;
        if (!MRGSStringUtils.isEmpty(encoded)) {
            try {
                byte[] encBytes = Base64.decode(encoded, Base64.DEFAULT);
                byte[] key = encryptString(ENCRYPT_BUFFER).getBytes();
                byte[] decBytes = MRGS.decode(encBytes, key);
                String json = new String(decBytes, Charset.forName("utf-8"));
                array = new JSONArray(json);
            } catch (JSONException e) {
                Log.d("MRGSCOPPA.Storage", "parse a json of email failed", e);
            }
        }

        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    // optJSONObject yields null for a non-object element, which makes Email.from
                    // throw and lands in the catch below, skipping that element.
                    JSONObject obj = array.optJSONObject(i);
                    Email email = Email.from(obj);
                    result.add(email);
                } catch (Throwable e) {
                    Log.d("MRGSCOPPA.Storage", "parse a token failed", e);
                }
            }
        }

        return result;
    }

    public boolean hasSavedPendingEmails() {
        // Checks only that the key exists, not that its contents decode into any entries.
        return getPrefs().getString("emails", null) != null;
    }

    public void writeEmails(List<Email> emails) {
        JSONArray array = new JSONArray();
        for (Email email : emails) {
            try {
                // toJson() may throw JSONException without declaring it
                if (false) {
                    throw (JSONException) null;
                }
                array.put(email.toJson());
            } catch (JSONException e) {
                Log.d("MRGSCOPPA.Storage", "write a email to storage failed", e);
            }
        }

        String encoded = null;
        // With no entries, encoded stays null, and putString with a null value removes the key
        // just as remove would.
        if (array.length() > 0) {
            byte[] decBytes = array.toString().getBytes(Charset.forName("utf-8"));
            byte[] key = encryptString(ENCRYPT_BUFFER).getBytes();
            byte[] encBytes = MRGS.encode(decBytes, key);
            encoded = Base64.encodeToString(encBytes, Base64.DEFAULT);
        }

        SharedPreferences preferences = getPrefs();
        preferences.edit()
                .putString("emails", encoded)
                .apply();
    }

    public boolean hasAtLeastOneAcceptedEmail() {
        SharedPreferences preferences = getPrefs();
        return preferences.getBoolean("has_proceed_email", false);
    }

    public void trackAcceptedEmail() {
        SharedPreferences preferences = getPrefs();
        preferences.edit()
                .putBoolean("has_proceed_email", true)
                .apply();
    }

    public boolean wasAcceptedAdultUser() {
        SharedPreferences preferences = getPrefs();
        return preferences.getBoolean("was_accepted_adult_user", false);
    }

    public void trackAcceptedAdultUser() {
        SharedPreferences preferences = getPrefs();
        preferences.edit()
                .putBoolean("was_accepted_adult_user", true)
                .apply();
    }

    public void clearEmails() {
        getPrefs().edit()
                .remove("emails")
                .apply();
    }

    /**
     * Builds a string by XORing each int with its index plus 39, so index 0 uses 39, index 1 uses
     * 40, and so on. Callers turn the result into bytes to form the codec key.
     */
    public String encryptString(int[] ch) {
        String result = "";
        int pos = 0;
        for (int c : ch) {
            result += (char) (c ^ (pos + 39));
            pos++;
        }
        return result;
    }

    /**
     * Removes every key in the file, including the accepted-email and adult-user flags, unlike
     * clearEmails which drops only the list.
     */
    void clear() {
        SharedPreferences prefs = getPrefs();
        prefs.edit().clear().apply();
    }
}
