/*
 * Base for per-SDK privacy adapters. A subclass supplies a class name, and isLibraryExists checks
 * that name by reflection to tell whether the SDK is on the classpath. isLibraryExists is final,
 * so the name is the only way a subclass controls detection. The shared log helpers write at
 * verbose level under the tag "MRGSGDPR".
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSReflection;

abstract class BasePrivacy implements PrivacyLibrary {

    protected static final String OPT_IN = "1YN-";
    protected static final String OPT_OUT = "1YY-";

    @NonNull
    protected final Context context;

    BasePrivacy(Context context) {
        this.context = context;
    }

    /**
     * Must return a fully qualified class name, because isLibraryExists looks it up by reflection.
     */
    abstract String getLibraryName();


    @Override
    public final boolean isLibraryExists() {
        return MRGSReflection.isClassExists(getLibraryName());
    }

    protected void logSuccessCall(boolean isAllowSharing) {
        String format = String.format("<OK> %s CCPA sharing for SDK - %s",
                isAllowSharing ? "Enabled" : "Disabled", getLibraryName());
        Log.v("MRGSGDPR", format);
    }

    /**
     * Only the throwable's message is logged, not its stack trace.
     */
    protected void logFailedCall(boolean isAllowSharing, @NonNull Throwable e) {
        String error = String.format("<ERROR> Failed to %s CCPA sharing for SDK - %s cause: \n %s",
                isAllowSharing ? "Enabled" : "Disabled", getLibraryName(), e.getMessage());
        Log.v("MRGSGDPR", error);
    }
}
