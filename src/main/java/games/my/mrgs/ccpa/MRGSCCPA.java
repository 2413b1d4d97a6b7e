package games.my.mrgs.ccpa;

import android.content.Context;

import games.my.mrgs.ccpa.internal.CCPA;

@SuppressWarnings("unused")
public abstract class MRGSCCPA {

    /**
     * @return instance of class.
     */
    public static MRGSCCPA getInstance() {
        // Returns null until getInstance(Context) has created the instance at least once.
        return instance;
    }

    /**
     * @param context that can be Application Context or Activity
     * @return instance of class.
     */
    @SuppressWarnings({"ConstantConditions", "SynchronizationOnLocalVariableOrMethodParameter"})
    public static MRGSCCPA getInstance(final Context context) {
        MRGSCCPA localInstance = instance;
        if (localInstance == null) {
            //noinspection ConstantConditions
            synchronized (MRGSCCPA.class) {
                // Re-read under the lock so threads racing past the first check create only one
                // CCPA; the context of later calls is ignored.
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new CCPA(context);
                }
            }
        }
        return localInstance;
    }

    /**
     * are you affected by CCPA
     *
     * @return - true/false
     */
    public abstract boolean isUnderCCPA();

    public abstract void setCCPAUserPreference(int preference);

    public abstract int getCCPAUserPreference();

    private static volatile MRGSCCPA instance;
}
