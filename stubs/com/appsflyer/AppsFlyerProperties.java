package com.appsflyer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in (see AppsFlyerLib): the SDK's settings, e.g. "AppUserId", the customer user id. */
public final class AppsFlyerProperties {
    private static final AppsFlyerProperties instance = new AppsFlyerProperties();
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public static AppsFlyerProperties getInstance() {
        return instance;
    }

    public String getString(String key) {
        return values.get(key);
    }

    /**
     * Package-private here, unlike the AppsFlyer SDK's public set.
     */
    void set(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }
}
