package com.appsflyer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN for the AppsFlyer SDK (the served one lacks the purchase validation, the newer consent
 * calls and other members the SDK's analytics module calls); called members only. It reaches no
 * server: it keeps and logs (tag "AppsFlyer") what it is given (events, customer user id, consent,
 * additional data, uninstall token, partners' sharing filter, purchase validations) and computes
 * what it answers:
 * <ul>
 * <li>a stable install id, made on first use and kept in the app's preferences;</li>
 * <li>the start: it fails with an empty dev key; it waits while waitForCustomerUserId is on and
 * no customer user id is set, until setCustomerIdAndLogSession;</li>
 * <li>on each start, the conversion data (organic; first launch or not) for the conversion listener
 * given to init, if one was; the deep link of a launching activity's intent, to the deep-link
 * listener or else as app-open attribution;</li>
 * <li>a purchase validation can't be made here: each one is answered as an error.</li>
 * </ul>
 */
public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    /** An event as logged. */
    public static final class Event {
        public final String name;
        public final Map<String, Object> values;

        Event(String name, Map<String, Object> values) {
            this.name = name;
            this.values = values;
        }

        @Override
        public String toString() {
            return name + " " + values;
        }
    }

    /** Every event logged, oldest first. */
    public final List<Event> events = new CopyOnWriteArrayList<>();
    /** Every purchase given to validateAndLogInAppPurchase. */
    public final List<AFPurchaseDetails> validations = new CopyOnWriteArrayList<>();
    public volatile AppsFlyerConsent consent;
    public volatile boolean tcfDataCollection;
    public volatile Map<String, Object> additionalData = Collections.emptyMap();
    public volatile String uninstallToken;
    /** The partners that no data is shared with, as last set. */
    public volatile List<String> sharingFilter = Collections.emptyList();
    /** Sessions started since the process started. */
    public volatile int launches;

    private volatile String devKey;
    private volatile AppsFlyerConversionListener conversionListener;
    private volatile DeepLinkListener deepLinkListener;
    private volatile boolean waitForCustomerUserId;
    private volatile Runnable waitingStart;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    private static void log(String message) {
        Log.d(TAG, message);
    }

    public void setHost(String prefix, String host) {
        log("host: " + prefix + host);
    }

    public void anonymizeUser(boolean anonymize) {
        log("anonymizeUser: " + anonymize);
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        this.conversionListener = listener;
        log("init, dev key: " + devKey);
        return this;
    }

    public void setSharingFilterForPartners(String... partners) {
        sharingFilter = Arrays.asList(partners);
        log("sharing filter for partners: " + sharingFilter);
    }

    public void setDebugLog(boolean debug) {
        log("debug log: " + debug);
    }

    public void setLogLevel(AFLogger.LogLevel level) {
        log("log level: " + level);
    }

    public void setCollectOaid(boolean collect) {
        log("collect OAID: " + collect);
    }

    public void setAppInviteOneLink(String oneLinkId) {
        log("app invite OneLink: " + oneLinkId);
    }

    public void setCustomerUserId(String id) {
        AppsFlyerProperties.getInstance().set("AppUserId", id);
        log("customer user id: " + id);
    }

    public void waitForCustomerUserId(boolean wait) {
        waitForCustomerUserId = wait;
        log("wait for the customer user id: " + wait);
    }

    public void setCustomerIdAndLogSession(String id, Context context) {
        setCustomerUserId(id);
        Runnable start = waitingStart;
        waitingStart = null;
        waitForCustomerUserId = false;
        if (start != null) {
            start.run();
        }
    }

    public void start(Context context, String devKey, AppsFlyerRequestListener listener) {
        Runnable start = () -> launch(context, devKey, listener);
        if (waitForCustomerUserId && AppsFlyerProperties.getInstance().getString("AppUserId") == null) {
            log("start waits for the customer user id");
            waitingStart = start;
        } else {
            start.run();
        }
    }

    private void launch(Context context, String devKey, AppsFlyerRequestListener listener) {
        if (devKey == null || devKey.isEmpty()) {
            log("start failed: no dev key");
            if (listener != null) {
                listener.onError(0, "dev key is empty");
            }
            return;
        }
        SharedPreferences prefs = prefs(context);
        int count = prefs.getInt("launches", 0) + 1;
        prefs.edit().putInt("launches", count).apply();
        launches++;
        log("session started (launch " + count + " of this install), id: " + getAppsFlyerUID(context));
        if (listener != null) {
            listener.onSuccess();
        }
        AppsFlyerConversionListener conversion = conversionListener;
        if (conversion != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("af_status", "Organic");
            data.put("is_first_launch", count == 1);
            conversion.onConversionDataSuccess(data);
        }
        Uri link = context instanceof Activity ? ((Activity) context).getIntent().getData() : null;
        if (link != null) {
            log("opened with the deep link " + link);
            if (deepLinkListener != null) {
                deepLinkListener.onDeepLinking(new DeepLinkResult(link.toString()));
            } else if (conversion != null) {
                conversion.onAppOpenAttribution(Collections.singletonMap("link", link.toString()));
            }
        }
    }

    public String getAppsFlyerUID(Context context) {
        synchronized (this) {
            SharedPreferences prefs = prefs(context);
            String id = prefs.getString("install_id", null);
            if (id == null) {
                id = System.currentTimeMillis() + "-" + Math.abs(new SecureRandom().nextLong());
                prefs.edit().putString("install_id", id).apply();
            }
            return id;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("appsflyer_stand_in", Context.MODE_PRIVATE);
    }

    public void logEvent(Context context, String name, Map<String, Object> values) {
        Event event = new Event(name, values != null ? new HashMap<>(values) : new HashMap<>());
        events.add(event);
        log("event: " + event);
    }

    public void setCurrencyCode(String currency) {
        log("currency: " + currency);
    }

    public void subscribeForDeepLink(DeepLinkListener listener) {
        deepLinkListener = listener;
    }

    public void setConsentData(AppsFlyerConsent consent) {
        this.consent = consent;
        log("consent: " + consent);
    }

    public void enableTCFDataCollection(boolean enable) {
        tcfDataCollection = enable;
        log("TCF data collection: " + enable);
    }

    public void updateServerUninstallToken(Context context, String token) {
        uninstallToken = token;
        log("uninstall token: " + token);
    }

    public void setAdditionalData(Map<String, ?> data) {
        additionalData = data != null ? new HashMap<>(data) : Collections.emptyMap();
        log("additional data: " + additionalData);
    }

    public void validateAndLogInAppPurchase(AFPurchaseDetails details, Map<String, Object> values,
                                            AppsFlyerInAppPurchaseValidationCallback callback) {
        validations.add(details);
        log("purchase to validate: " + details + " " + values);
        Map<String, Object> error = new HashMap<>();
        error.put("productId", details.productId);
        error.put("error", "purchases can't be validated here");
        callback.onInAppPurchaseValidationError(error);
    }
}
