/*
 * Public entry point to the Firebase reporter. getInstance creates one FirebaseAnalyticsImpl on
 * first call with double-checked locking. The volatile field lets other threads see the finished
 * instance, and the local copy avoids a second volatile read.
 */
package games.my.mrgs.firebase;

import androidx.annotation.NonNull;

import games.my.mrgs.firebase.internal.FirebaseAnalyticsImpl;

/** The SDK's Firebase Analytics: validated purchases and ad revenue, reported by the Firebase module. */
public abstract class MRGSFirebaseAnalytics {

    private static volatile MRGSFirebaseAnalytics instance;

    @NonNull
    public static MRGSFirebaseAnalytics getInstance() {
        MRGSFirebaseAnalytics analytics = instance;
        if (analytics == null) {
            synchronized (MRGSFirebaseAnalytics.class) {
                analytics = instance;
                if (analytics == null) {
                    instance = analytics = new FirebaseAnalyticsImpl();
                }
            }
        }
        return analytics;
    }
}
