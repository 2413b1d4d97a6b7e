/*
 * Keeps one GDPR hash per install in the "mrgsgdpr" preferences under "gdpr_hash_key".
 * generateGDRPHash reads it and, when the stored value is missing or empty, creates a new id with
 * MRGS.generateUniqueId, stores it and returns it. getGDPRHash only reads the value, so it yields
 * an empty Optional until generateGDRPHash has run.
 */
package games.my.mrgs.internal;

import android.content.SharedPreferences;

import games.my.mrgs.MRGS;
import games.my.mrgs.utils.MRGSSharedPreferences;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

public abstract class MRGSIDCache
{
    public static String generateGDRPHash()
    {
        SharedPreferences sp = MRGSSharedPreferences.newInstance("mrgsgdpr");
        String gdprHash = sp.getString("gdpr_hash_key", null);

        if (MRGSStringUtils.isEmpty(gdprHash))
        {
            gdprHash = MRGS.generateUniqueId();

            SharedPreferences.Editor editor = sp.edit();
            editor.putString("gdpr_hash_key", gdprHash);
            editor.apply();
        }
        return gdprHash;
    }

    public static Optional<String> getGDPRHash()
    {
        SharedPreferences sp = MRGSSharedPreferences.newInstance("mrgsgdpr");
        String gdprHash = sp.getString("gdpr_hash_key", null);

        return Optional.ofNullable(gdprHash);
    }
}
