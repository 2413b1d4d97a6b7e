/*
 * Connects the host SDK to the AppsFlyer library. init configures the library, registers a
 * conversion proxy and a consent listener, and may arm a TCF timer. startAppsflyer starts the
 * library at most once, guarded by an atomic flag, and start() is held back while that timer runs.
 * Consent callbacks, manual consent or the timer's expiry stop the timer and trigger the start,
 * and cached consent is applied before the start request. Events go through sendEvent, which
 * queues them while waiting for a customer user id and otherwise adds device and user ids before
 * logging. Conversion results are cached so a listener set later still receives them, and
 * cumulative session time is reported at fixed thresholds.
 */
package games.my.mrgs.analytics.internal;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.appsflyer.AFLogger;
import com.appsflyer.AFPurchaseDetails;
import com.appsflyer.AppsFlyerConsent;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerInAppPurchaseValidationCallback;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.analytics.MRGSAppsFlyer;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;
import games.my.mrgs.internal.MRGSApplicationImpl;
import games.my.mrgs.internal.bus.data.ConsentStatus;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.tracker.Tracker;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSSharedPreferences;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Also acts as its own DeepLinkListener, keeping the latest result until an outside listener
 * subscribes through setDeepLinkListener.
 */
final class AppsFlyerImpl extends MRGSAppsFlyer implements DeepLinkListener {

    /**
     * Thresholds are in seconds and are compared against the total session time, e.g. TEN_MINUTES
     * is 600 and THREE_HOURS is 10800.
     */
    private static final long TEN_MINUTES = TimeUnit.MINUTES.toSeconds(10);
    private static final long THIRTY_MINUTES = TimeUnit.MINUTES.toSeconds(30);
    private static final long ONE_HOURS = TimeUnit.HOURS.toSeconds(1);
    private static final long NINETY_MINUTES = TimeUnit.MINUTES.toSeconds(90);
    private static final long THREE_HOURS = TimeUnit.HOURS.toSeconds(3);

        private Context context = null;
        private MRGSAppsFlyerParams appsFlyerParams;
        private boolean needCollectOaid = false;
        /**
         * These four Optionals hold the last results from conversionListenerProxy, so
         * setConversionListener can replay them to a listener registered after the callbacks
         * fired.
         */
        private Optional<String> conversionData = Optional.empty();
        private Optional<String> appOpenAttribution = Optional.empty();
        private Optional<String> conversionDataError = Optional.empty();
        private Optional<String> appOpenAttributionError = Optional.empty();
        private Optional<MRGSAppsFlyerConversionListener> conversionListener = Optional.empty();
        /**
         * Non-null only while the TCF wait is pending; start() returns early while it is set, and
         * the consent paths check it to decide whether to start the library themselves.
         */
        private volatile Runnable runningTCFTimer = null;
        /**
         * A customer-id-and-session action from setCustomerUserId that runs once the library has
         * started; it is read and cleared only through the synchronized takePendingLogSession.
         */
        private volatile Consumer<Context> pendingLogSession = null;
        /**
         * Set by the TCF timer's runnable and reported by sendTCFAnalytics as startedByTimer
         * together with the configured wait.
         */
        private volatile boolean startedByTimerEnd = false;
        /**
         * While true, sendEvent caches events into missedEvents instead of logging them, and
         * setCustomerUserId takes the deferred log-session path.
         */
        private volatile boolean isStillWaitForCustomerUserId = false;
        /**
         * Set only when consent arrives while nothing is cached yet, so the TCF analytics event is
         * sent after start for the first decision only.
         */
        private volatile boolean needToSendTCFAnalyticsAfterStart = false;
        private DeepLinkResult ownDeepLinkResult;
    /**
     * Main-thread handler that runs the delayed TCF timer runnable.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * compareAndSet on this flag lets only the first of start(), the consent callbacks or the
     * timer actually start the library; nothing shown resets it.
     */
    private final AtomicBoolean isAppsflyerStarted = new AtomicBoolean(false);
    // Events cached while waitForCustomerUserId mode is active
    private final List<Pair<String, Map>> missedEvents = Collections.synchronizedList(new ArrayList<>());
    /**
     * Delegate used for consent collection status and for purchase validation.
     */
    private final AppsFlyerKt kt = new AppsFlyerKt();
    private final Storage storage;

    /**
     * Each callback caches its result as an Optional and forwards it only when a listener is set
     * and the value is present, so a null result is cached as empty and not forwarded.
     */
    private final AppsFlyerConversionListener conversionListenerProxy = new AppsFlyerConversionListener() {
        @Override
        public void onConversionDataSuccess(Map<String, Object> conversionData) {
            Tracker.getInstance().trackStat("mrgs_af_conversion_data_success", conversionData);

            // The raw map is converted to a JSON string through MRGSMap before it is cached and
            // forwarded.
            MRGSMap data = new MRGSMap();
            data.putAll(conversionData);

            AppsFlyerImpl.this.conversionData = Optional.ofNullable(data.asJsonString());
            if (conversionListener.isPresent() && AppsFlyerImpl.this.conversionData.isPresent()) {
                conversionListener.get().onConversionDataSuccess(AppsFlyerImpl.this.conversionData.get());
            }
        }

        @Override
        public void onConversionDataFail(String errorMessage) {
            Map error = new HashMap();
            error.put("conversionDataFail", errorMessage);

            Tracker.getInstance().trackStat("mrgs_af_conversion_data_fail", error);

            AppsFlyerImpl.this.conversionDataError = Optional.ofNullable(errorMessage);
            if (conversionListener.isPresent() && AppsFlyerImpl.this.conversionDataError.isPresent()) {
                conversionListener.get().onConversionDataFail(AppsFlyerImpl.this.conversionDataError.get());
            }
        }

        @Override
        public void onAppOpenAttribution(Map<String, String> attributionData) {
            MRGSMap data = new MRGSMap();
            data.putAll(attributionData);

            AppsFlyerImpl.this.appOpenAttribution = Optional.ofNullable(data.asJsonString());
            if (conversionListener.isPresent() && AppsFlyerImpl.this.appOpenAttribution.isPresent()) {
                conversionListener.get().onAppOpenAttribution(AppsFlyerImpl.this.appOpenAttribution.get());
            }
        }

        @Override
        public void onAttributionFailure(String errorMessage) {
            AppsFlyerImpl.this.appOpenAttributionError = Optional.ofNullable(errorMessage);
            if (conversionListener.isPresent() && AppsFlyerImpl.this.appOpenAttributionError.isPresent()) {
                conversionListener.get().onAttributionFailure(AppsFlyerImpl.this.appOpenAttributionError.get());
            }
        }
    };

    /**
     * Storage holds the cached TCF type and consent and is built from the global app context,
     * since it is needed before init supplies a context.
     */
    AppsFlyerImpl() {
        storage = new Storage(MRGService.getAppContext());
    }

    /**
     * Steps run in this order: host, anonymization, library init with the proxy, debug logging,
     * OAID, invite link, customer user id, deep links, TCF timer, then consent collection.
     * needCollectOaid is read here, so setCollectOaid only has an effect if it is called before
     * init.
     */
    void init(Context context, MRGSAppsFlyerParams params, boolean anonymizeUser) {
        this.context = context;
        this.appsFlyerParams = params;
        debug("init");

        AppsFlyerLib.getInstance().setHost("", "appsflyersdk.com");
        String devKey = params.getDevKey();

        checkSendSessionTimeEnabled();

        AppsFlyerLib.getInstance().anonymizeUser(anonymizeUser);
        AppsFlyerLib.getInstance().init(devKey, conversionListenerProxy, context.getApplicationContext());
        diagnostic().initialized();

        if (params.isDebuggable()) {
            AppsFlyerLib.getInstance().setDebugLog(true);
            AppsFlyerLib.getInstance().setLogLevel(AFLogger.LogLevel.DEBUG);
        }
        AppsFlyerLib.getInstance().setCollectOaid(needCollectOaid);

        String appInviteOneLink = params.getAppInviteOneLink();
        if (MRGSStringUtils.isNotEmpty(appInviteOneLink)) {
            MRGSLog.d("MRGSAppsFlyer setAppInviteOneLink: " + appInviteOneLink);
            AppsFlyerLib.getInstance().setAppInviteOneLink(appInviteOneLink);
        }

        // Three cases: the device id is used as the customer id (set asynchronously once the id is
        // fetched); a known current user id is set directly; otherwise the optional wait mode
        // makes the library hold sessions until setCustomerUserId supplies the id.
        if (isMRGSUserIdEnabled) {
            if (!params.shouldUseDeviceIdAsUserId()) {
                // it is possible to get the current user's userId here,
                // if we already have Internal Storage with user data
                String userId = MRGSUsers.getInstance().getCurrentUserId();
                if (userId != null) {
                    AppsFlyerLib.getInstance().setCustomerUserId(userId);
                } else {
                    if (params.getWaitForCustomerUserIdEnabled()) {
                        MRGSLog.d("MRGSAppsFlyer wait customer user Id enabled");
                        isStillWaitForCustomerUserId = true;
                        diagnostic().setWaitingForCustomerUserId(true);

                        AppsFlyerLib.getInstance().waitForCustomerUserId(true);
                    }
                }
            } else {
                MRGSDevice.getInstance().getOpenUDID(openUDID -> {
                    AppsFlyerLib.getInstance().setCustomerUserId(openUDID);
                    MRGSLog.d("MRGSAppsFlyer.init setCustomerUserId: " + openUDID);
                });
            }
        }

        // Set deep link listener only when unified deep linking is enabled
        if (params.isUnifiedDeepLinkingEnabled()) {
            setDeepLinkListener(this);
        }

        // The timer is armed only when no consent decision is cached; with a cache, startAppsflyer
        // applies the stored decision directly and start() is not held back.
        if (params.getWaitForTCF() > 0 && !storage.hasTctCache()) {
            startTCFTimer(params.getWaitForTCF());
        }

        // The listener is registered before initialize so that any status reported from initialize
        // reaches onConsentCollectionChanged.
        kt.setOnConsentCollectionChangedListener(this::onConsentCollectionChanged);
        kt.initialize(context, params);
    }

    /**
     * Returns true once init has stored the params, and every public entry point checks it first.
     */
    boolean isEnable() {
        return appsFlyerParams != null;
    }

    private void debug(String message) {
        if (appsFlyerParams != null && appsFlyerParams.isDebuggable())
            Log.d(TAG, message);
    }

    boolean isForwardMetricsEnabled() {
        return appsFlyerParams != null && appsFlyerParams.isForwardMetricsEnabled();
    }

    boolean isForwardPaymentsEnabled() {
        return appsFlyerParams != null && appsFlyerParams.isForwardPaymentsEnabled();
    }

    void start(Activity activity) {
        if (!isEnable() || runningTCFTimer != null) { // while the TCF timer is running, we wait for consent
            return;
        }
        startAppsflyer(activity);
    }

    /**
     * Maps consent statuses: FINISHED and an uncached TIMEOUT both lead to automatic TCF reading;
     * NOT_TCF_COUNTRY gives non-GDPR consent; AGE_RESTRICTED gives GDPR consent with data usage
     * and ads personalization both denied.
     */
    void onConsentCollectionChanged(ConsentStatus status) {
        MRGSLog.d(TAG + "#onConsentCollectionChanged: " + status);
        if (status == ConsentStatus.FINISHED) {
            onCMPConsentCollectionFinished();
        } else if (status == ConsentStatus.NOT_TCF_COUNTRY) {
            setConsentData(AppsFlyerConsent.forNonGDPRUser());
        } else if (status == ConsentStatus.TIMEOUT) {
            if (!storage.hasTctCache()) {
                // start automatically
                readTCFWithoutAnswer();
            }
        } else if (status == ConsentStatus.AGE_RESTRICTED) {
            setConsentData(AppsFlyerConsent.forGDPRUser(false, false));
        } else {
            MRGSLog.warning(TAG + " onConsentCollectionChanged unknown status: " + status);
        }
    }

    /**
     * Repeated calls from start, the consent paths or the timer return at the compareAndSet, so
     * the steps below run at most once. Cached consent is applied before start so the first
     * request carries it.
     */
    private void startAppsflyer(Context context) {
        if (!isEnable() || !isAppsflyerStarted.compareAndSet(false, true))
            return;

        if (appsFlyerParams.getWaitForTCF() > 0) {
            setConsentFromCacheIfExist();
        }

        // A non-Activity context, such as the one stored by init, is replaced with the current
        // activity when one exists.
        if (!(context instanceof Activity)) {
            Activity activity = MRGService.getInstance().getCurrentActivity();
            if (activity != null) // we prefer activity then generic context, if possible
                context = activity;
        }

        MRGSLog.d(TAG + " AppsFlyer is started: " + context);
        diagnostic().start();
        AppsFlyerLib.getInstance().start(context, appsFlyerParams.getDevKey(), new AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {
                MRGSLog.d(TAG + " AppsFlyer start request success.");
                diagnostic().appsFlyerStartSuccess();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                String message = "AppsFlyer start request fail, errorCode: " + errorCode + " - " + errorMessage;
                MRGSLog.d(TAG + " " + message);
                diagnostic().appsFlyerStartWithError(errorCode, message);
            }
        });
        // A customer id deferred by setCustomerUserId before the start is applied now with the
        // same context; taking it clears the slot so it cannot run twice.
        Consumer<Context> consumer = takePendingLogSession();
        if (consumer != null) {
            consumer.accept(context);
        }
        if (needToSendTCFAnalyticsAfterStart) {
            sendTCFAnalytics();
        }
    }

    @Override
    public String getAppsFlyerId() {
        if (!isEnable()) {
            MRGSLog.d("MRGSAppsFlyer cannot get AppsFlyerID cause: MRGSAppsFlyer is disabled by config");
            return "";
        }

        // getAppsFlyerUID may return null, which is mapped to an empty string like the disabled
        // case.
        String uid = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
        return uid != null ? uid : "";
    }

    @Override
    public String getCustomerUserId() {
        String userId = null;

        if (!isEnable()) {
            MRGSLog.d("MRGSAppsFlyer cannot getCustomerUserId: MRGSAppsFlyer is disabled by config");
        } else {
            // Reads the id that the library keeps under the AppUserId property; it is empty until
            // a customer user id has been set.
            userId = AppsFlyerProperties.getInstance().getString("AppUserId");
        }

        return userId != null ? userId : "";
    }

    @Override
    public void setConversionListener(MRGSAppsFlyerConversionListener conversionListener) {
        this.conversionListener = Optional.of(conversionListener);
        sendConvertionDataIfNeeded(conversionListener);
    }
    
    /**
     * Replays the cached results in a fixed order: success, fail, attribution, attribution
     * failure. If both a success and a failure were cached, both are delivered.
     */
    private void sendConvertionDataIfNeeded(MRGSAppsFlyerConversionListener convertionListener) {
        if (convertionListener != null) {
            if (conversionData.isPresent()) {
                convertionListener.onConversionDataSuccess(conversionData.get());
            }
            if (conversionDataError.isPresent()) {
                convertionListener.onConversionDataFail(conversionDataError.get());
            }
            if (appOpenAttribution.isPresent()) {
                convertionListener.onAppOpenAttribution(appOpenAttribution.get());
            }
            if (appOpenAttributionError.isPresent()) {
                convertionListener.onAttributionFailure(appOpenAttributionError.get());
            }
        }
    }

    /**
     * A TreeMap keeps the keys sorted. The currency code is also set on the library globally
     * before af_purchase is logged; e.g. 4.99 USD for quantity 1 gives af_revenue 4.99 and
     * af_currency USD.
     */
    void sendPurchase(String productId, String orderId, String currency, int quantity, double price) {
        if (isEnable()) {
            debug("sendPurchase: " + price + " " + currency);
            Map<String, Object> params = new TreeMap<>();

            params.put("af_content_id", productId);
            params.put("af_order_id", orderId);
            params.put("af_currency", currency);
            params.put("af_quantity", quantity);
            params.put("af_revenue", price);
            AppsFlyerLib.getInstance().setCurrencyCode(currency);

            sendEvent("af_purchase", params);
        }
    }

    @Override
    public void sendEvent(String name, String valuesJson) {
        if (isEnable()) {
            // The JSON text is parsed into a map, then handled like any other event.
            Map map = MRGSJson.mapWithString(valuesJson);
            sendEvent(name, map);
        }
    }

    @Override
    public void sendEvent(String eventName, Map eventValues) {
        if (!isEnable()) {
            debug("sendEvent skipped, cause: AF isn't initialized yet - " + eventName + " = " + eventValues);
            return;
        }

        // Cached events keep their original values and are replayed through this same method by
        // resendMissedEvents once the customer id is set.
        if (isStillWaitForCustomerUserId) {
            MRGSLog.d(TAG + "#sendEvent postponed, cause waitForCustomerUserId mode is active.");
            MRGSLog.d(TAG + "#sendEvent cache event - " + eventName + " = " + eventValues);

            missedEvents.add(new Pair<>(eventName, eventValues));
            return;
        }

        debug("sendEvent " + eventName + " = " + eventValues);
        sendEnrichedEvent(eventName, eventValues);
    }

    @Override
    public void validateAndLogInAppPurchase(AFPurchaseDetails details) {
        // Validation is delegated to the kt helper, and the overloads pass null for an absent
        // params map or callback.
        kt.validateAndLogInAppPurchase(details, null, null);
    }

    @Override
    public void validateAndLogInAppPurchase(AFPurchaseDetails details, Map<String, String> eventParams) {
        kt.validateAndLogInAppPurchase(details, eventParams, null);
    }

    @Override
    public void validateAndLogInAppPurchase(AFPurchaseDetails details, AppsFlyerInAppPurchaseValidationCallback callback) {
        kt.validateAndLogInAppPurchase(details, null, callback);
    }

    @Override
    public void validateAndLogInAppPurchase(AFPurchaseDetails details,
                                            Map<String, String> eventParams,
                                            AppsFlyerInAppPurchaseValidationCallback callback) {
        kt.validateAndLogInAppPurchase(details, eventParams, callback);
    }

    /**
     * Runs on a background thread and iterates over a copy of the synchronized list. The wait flag
     * is already false when this runs, so each replayed event is logged instead of being queued
     * again.
     */
    private void resendMissedEvents() {
        // Copy the missed events and resend them in the background.
        if (missedEvents.isEmpty()) {
            MRGSLog.d(TAG + "#resendMissedEvents skipped, cause: no missed events.");
        } else {
            MRGSThreadUtil.invokeInBackground(() -> {
                MRGSLog.d(TAG + "#resendMissedEvents, missed events (count): " + missedEvents.size());
                List<Pair<String, Map>> copyEvents = new ArrayList<>(missedEvents);
                for (Pair<String, Map> event : copyEvents) {
                    sendEvent(event.first, event.second);
                }

                missedEvents.clear();
            });
        }
    }

    @Override
    public void setDeepLinkListener(DeepLinkListener deepLinkListener) {
        AppsFlyerLib.getInstance().subscribeForDeepLink(deepLinkListener);
        if (ownDeepLinkResult != null) {
            deepLinkListener.onDeepLinking(ownDeepLinkResult);
            ownDeepLinkResult = null;
        }
    }

    /**
     * Asynchronous: the event is logged only after the device id arrives. It works on a copy of
     * the values, so the caller's map is left unchanged. For example, {level=5} is logged as
     * {level=5, sender=client, mrgs_device_id=<id>}, with mrgs_user_id added only when a current
     * user id is non-empty.
     */
    private void sendEnrichedEvent(String eventName, Map eventValues) {
        MRGSDevice.getInstance().getOpenUDID(openUDID -> {
            Map<String, Object> eventData = eventValues != null ? new HashMap<>(eventValues) : new HashMap<>();
            eventData.put("sender", "client");
            eventData.put("mrgs_device_id", openUDID);
            String userId = MRGSUsers.getInstance().getCurrentUserId();
            if (MRGSStringUtils.isNotEmpty(userId)) {
                eventData.put("mrgs_user_id", userId);
            }

            AppsFlyerLib.getInstance().logEvent(context, eventName, eventData);
        });
    }

    public void setCustomerUserId(String customerUserId) {
        MRGSLog.function();

        // When the device id is used as the customer id, init has already set it, so later calls
        // are ignored.
        if (!isMRGSUserIdEnabled || appsFlyerParams.shouldUseDeviceIdAsUserId()) {
            return;
        }

        if (!isStillWaitForCustomerUserId) {
            MRGSLog.d(TAG + "#setCustomerUserId: " + customerUserId);
            AppsFlyerLib.getInstance().setCustomerUserId(customerUserId);
        } else {
            // Leaves wait mode, clears the diagnostic flag, sets the id together with a session
            // log, then replays events queued while waiting.
            Consumer<Context> consumer = context -> {
                isStillWaitForCustomerUserId = false;
                diagnostic().setWaitingForCustomerUserId(false);
                MRGSLog.d(TAG + "#setCustomerIdAndLogSession: " + customerUserId);
                AppsFlyerLib.getInstance().setCustomerIdAndLogSession(customerUserId, context);
                resendMissedEvents();
            };
            // If the library has already started, the action runs now with the app context;
            // otherwise it is parked for startAppsflyer.
            if (isAppsflyerStarted.get()) {
                consumer.accept(MRGService.getAppContext());
            } else {
                MRGSLog.d(TAG + "#setCustomerIdAndLogSession - 'postponed' and will be called later");
                pendingLogSession = consumer;
                // Re-checks in case startAppsflyer set its flag and took the still-empty slot
                // between the first check and the assignment; the synchronized take lets only one
                // side run the action.
                if (isAppsflyerStarted.get()) {
                    Consumer<Context> pending = takePendingLogSession();
                    if (pending != null) {
                        pending.accept(MRGService.getAppContext());
                    }
                }
            }
        }
    }

    /**
     * Synchronized so that reading and clearing the pending action happen as one step.
     */
    private synchronized Consumer<Context> takePendingLogSession() {
        Consumer<Context> consumer = pendingLogSession;
        pendingLogSession = null;
        return consumer;
    }

    void setCollectOaid(boolean needCollectOaid) {
        this.needCollectOaid = needCollectOaid;
    }

    /**
     * On a first run, with both the stored total and the last reported time at 0, session-time
     * reporting is switched on. The flag persists in preferences, so later runs keep their stored
     * value.
     */
    private void checkSendSessionTimeEnabled() {
        // На случай первой регистрации устнаавливаем признак "Отслеживать время сессии".
        if (loadTotalSessionTime() == 0 && getLastReportedTime() == 0) {
            setSendSessionTimeEnabled();
        }
    }

    /**
     * Each threshold event is sent once, when the total reaches it and the last reported value is
     * still below it. Example: last reported 1500 s and total 4000 s send the 30min and 60min
     * events, not 10min or 90min, and then 4000 is stored.
     */
    void trackTotalSession() {
        if (!isEnable()) {
            MRGSLog.d("MRGSAppsFlyer track total session skipped, case: MRGSAnalytics wasn't initialised.");
            return;
        }

        if (!isSendSessionTimeEnabled()) {
            MRGSLog.d("MRGSAppsFlyer sending session time is disabled.");
            return;
        }

        // The total session time is read from the application implementation, so this needs
        // MRGSApplication's instance to be an MRGSApplicationImpl.
        long totalTime = ((MRGSApplicationImpl) MRGSApplication.getInstance()).getTotalSessionTime();
        MRGSLog.d(String.format(Locale.ENGLISH, "Received cumulative session time AppsFlyer - %d min. Last reported - %d min.",
                totalTime / 60, getLastReportedTime() / 60));

        if (totalTime >= TEN_MINUTES && getLastReportedTime() < TEN_MINUTES) {
            sendEvent("mrgs_cumulative_session_time_10min", (Map) null);
        }
        if (totalTime >= THIRTY_MINUTES && getLastReportedTime() < THIRTY_MINUTES) {
            sendEvent("mrgs_cumulative_session_time_30min", (Map) null);
        }
        if (totalTime >= ONE_HOURS && getLastReportedTime() < ONE_HOURS) {
            sendEvent("mrgs_cumulative_session_time_60min", (Map) null);
        }
        if (totalTime >= NINETY_MINUTES && getLastReportedTime() < NINETY_MINUTES) {
            sendEvent("mrgs_cumulative_session_time_90min", (Map) null);
        }
        if (totalTime >= THREE_HOURS && getLastReportedTime() < THREE_HOURS) {
            sendEvent("mrgs_cumulative_session_time_180min", (Map) null);
        }

        // Stored after every check, so the next call compares against this total.
        setLastReportedTime(totalTime);
    }

    private long loadTotalSessionTime() {
        return MRGS.getUserDefaults("allSessionKey", 0L);
    }

    private long getLastReportedTime() {
        return MRGS.getUserDefaults("mrgs.analytics.last_reported_total_session_time", 0L);
    }

    private void setLastReportedTime(long reportedTime) {
        MRGS.setUserDefaults("mrgs.analytics.last_reported_total_session_time", reportedTime);
    }

    private void setSendSessionTimeEnabled() {
        MRGSSharedPreferences.newInstance("mrgservice.comon.analytics_shared_preferences").edit().putBoolean("allow_send_session_time_to_user", true).apply();
    }

    /**
     * Defaults to false, so session-time events are sent only after checkSendSessionTimeEnabled
     * has enabled them.
     */
    private boolean isSendSessionTimeEnabled() {
        return MRGSSharedPreferences.newInstance("mrgservice.comon.analytics_shared_preferences").getBoolean("allow_send_session_time_to_user", false);
    }

    @Override
    public void onDeepLinking(DeepLinkResult deepLinkResult) {
        ownDeepLinkResult = deepLinkResult;
        MRGSLog.vp("DeepLink set own result");
    }

    @Override
    public void onCMPConsentCollectionFinished() {
        MRGSLog.d(TAG + " Setting automatic TCF");
        if (!storage.hasTctCache()) {
            needToSendTCFAnalyticsAfterStart = true;
        }

        storage.write(TCFType.AUTOMATIC);
        if (!isEnable()) {
            MRGSLog.d(TAG + " MRGSAnalytics wasn't initialized yet.");
            return;
        }

        if (runningTCFTimer != null) {
            MRGSLog.d(TAG + " Start AppsFlyer from automatic TCF");
            stopTCFTimer();
            startAppsflyer(context);
        }
    }

    /**
     * Reached from a TIMEOUT status with nothing cached and from the timer's expiry; both are
     * treated as automatic TCF.
     */
    private void readTCFWithoutAnswer() {
        MRGSLog.d(TAG + " No consent answer yet, AppsFlyer reads the TCF strings itself");
        onCMPConsentCollectionFinished();
    }

    @Override
    public void setConsentData(AppsFlyerConsent appsFlyerConsent) {
        Preconditions.checkNotNull(appsFlyerConsent, "AppsFlyerConsent cannot be null.");

        MRGSLog.d(TAG + " consent was set: " + appsFlyerConsent);
        if (!storage.hasTctCache()) {
            needToSendTCFAnalyticsAfterStart = true;
        }

        storage.write(TCFType.MANUAL, appsFlyerConsent);
        if (!isEnable()) {
            MRGSLog.d(TAG + " MRGSAnalytics wasn't initialized yet.");
            return;
        }

        if (isStartedWithConsentTracking()) {
            // Setting consent after start
            AppsFlyerLib.getInstance().setConsentData(appsFlyerConsent);
            MRGSLog.d(TAG + " Applied consent to the started AppsFlyer");
        }
        if (runningTCFTimer != null) {
            MRGSLog.d(TAG + "Start apps flyer from set consent");
            stopTCFTimer();
            startAppsflyer(context);
        }
    }

    boolean isStartedWithConsentTracking() {
        return isAppsflyerStarted.get() && appsFlyerParams.getWaitForTCF() > 0;
    }

    /**
     * Установить согласие, если оно есть в кэше.
     */
    private void setConsentFromCacheIfExist() {
        TCFType tcfType = storage.readTCFType();
        if (tcfType == null) { // Теоретически, такого быть не должно
            return;
        }
        switch (tcfType) {
            case AUTOMATIC:
                MRGSLog.d(TAG + " Set automatic TCF consent from cache");
                AppsFlyerLib.getInstance().enableTCFDataCollection(true);
                break;
            case MANUAL:
                AppsFlyerConsent consent = storage.readConsent();
                if (consent == null) {
                    MRGSLog.d(TAG + " Cached consent is null, set consent as nonGDPR");
                    consent = new AppsFlyerConsent(false);
                }
                MRGSLog.d(TAG + " Set manual TCF consent: " + consent);
                AppsFlyerLib.getInstance().setConsentData(consent);
                break;
        }
    }

    /**
     * Any earlier timer is removed first, so only one is ever pending. The delay is in
     * milliseconds, so a wait of 5 seconds posts after 5000 ms. When it fires, runningTCFTimer is
     * still set, so onCMPConsentCollectionFinished stops it and starts the library.
     */
    private void startTCFTimer(long seconds) {
        MRGSLog.d(TAG + " TCF timer started");
        stopTCFTimer();
        Runnable timer = runningTCFTimer = () -> {
            MRGSLog.d(TAG + " TCF timer ended");
            startedByTimerEnd = true;
            readTCFWithoutAnswer();
        };
        handler.postDelayed(timer, seconds * 1000);
        diagnostic().setWaitingForTCF(true);
    }

    /**
     * The volatile field is read once into a local, so the same runnable is both removed and
     * cleared.
     */
    private void stopTCFTimer() {
        Runnable timer = runningTCFTimer;
        if (timer != null) {
            handler.removeCallbacks(timer);
            runningTCFTimer = null;
            diagnostic().setWaitingForTCF(false);
            MRGSLog.d(TAG + " TCF timer stopped");
        }
    }

    /**
     * Returns the shared diagnostic record where init, start and the timer report their state.
     */
    private AnalyticsDiagnostic diagnostic() {
        return (AnalyticsDiagnostic) MRGSIntegrationCheck.getDiagnosticInfo(AnalyticsDiagnostic.class);
    }

    /**
     * Отправка метрики и аналитики со статусом согласия.
     */
    private void sendTCFAnalytics() {
        // Sent only when a TCF wait is configured and a type is cached. For MANUAL, null consent
        // fields are sent as empty strings. The event goes to the internal tracker and through
        // sendEvent, where it may be queued while waiting for a customer id.
        if (appsFlyerParams.getWaitForTCF() > 0) {

            TCFType type = storage.readTCFType();
            if (type == null)
                return;

            Map<String, Object> params = new HashMap<>();
            if (startedByTimerEnd) {
                params.put("startedByTimer", "true");
                params.put("waitForTCF", appsFlyerParams.getWaitForTCF());
            }
            if (type == TCFType.AUTOMATIC) {
                String tcfString = MRGS.getTCFString(context);
                params.put("tcfString", tcfString);

            } else if (type == TCFType.MANUAL) {
                AppsFlyerConsent consent = storage.readConsent();
                if (consent == null)
                    consent = new AppsFlyerConsent(false);

                Object isUserSubjectToGDPR = consent.isUserSubjectToGDPR();
                Object dataUsage = consent.getHasConsentForDataUsage();
                Object adsPersonalization = consent.getHasConsentForAdsPersonalization();
                Object adStorage = consent.getHasConsentForAdStorage();

                params.put("isUserSubjectToGDPR", isUserSubjectToGDPR == null ? "" : isUserSubjectToGDPR);
                params.put("dataUsage", dataUsage == null ? "" : dataUsage);
                params.put("adsPersonalization", adsPersonalization == null ? "" : adsPersonalization);
                params.put("adStorage", adStorage == null ? "" : adStorage);
            }
            Tracker.getInstance().trackStat("mrgs_dma_start", params);
            sendEvent("mrgs_dma_start", params);
        }
    }
}
