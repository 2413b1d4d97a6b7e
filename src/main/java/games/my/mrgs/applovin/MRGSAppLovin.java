/*
 * Lazily creates one shared AppLovinImpl using double-checked locking, with a volatile field so
 * other threads see the instance once it is published.
 */
package games.my.mrgs.applovin;

import androidx.annotation.NonNull;

import games.my.mrgs.applovin.internal.AppLovinImpl;

public abstract class MRGSAppLovin {

    public abstract void enablePaidRevenueListener(boolean enable);

    private static volatile MRGSAppLovin instance = null;

    @NonNull
    public static MRGSAppLovin getInstance() {
        MRGSAppLovin impl = instance;
        if (impl == null) {
            synchronized (MRGSAppLovin.class) {
                // This second read under the lock stops two racing threads from each creating an
                // instance.
                impl = instance;
                if (impl == null) {
                    impl = new AppLovinImpl();
                    instance = impl;
                }
            }
        }

        return impl;
    }
}
