/*
 * Singleton subclass of MRGService that starts the SDK and forwards events to the modules. init
 * runs once under the instance lock: it copies the params, sets logging and anonymization, points
 * the back-end traffic, starts transfers and the optional payment tracking, and starts the modules
 * before marking itself initialized. Lifecycle, notification, config and user id events are handed
 * to the modules manager; the lifecycle ones reach it only after init has finished.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.api.ApiUtils;
import games.my.mrgs.internal.api.HostProvider;
import games.my.mrgs.internal.appsflyer.AppsFlyerProvider;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.diagnostics.SelfDiagnostics;
import games.my.mrgs.internal.firebase.FirebaseProvider;
import games.my.mrgs.internal.lifecycle.LifecycleWatcher;
import games.my.mrgs.internal.payautotracker.PurchaseTracker;
import games.my.mrgs.internal.store.CountryStoreProvider;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.metrics.MetricsCenter;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK service. The app context comes from MRGSInitProvider at process start; init (through
 * MRGService.service) takes the settings and starts the modules, and lifecycle changes from the
 * watcher are handed on to the modules.
 */
public final class MRGServiceImpl extends MRGService {

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final MRGServiceImpl INSTANCE = new MRGServiceImpl();

    /**
     * Volatile so that a context set on one thread is seen by the others.
     */
    @Nullable
    private static volatile Context appContext;

    private final MRGSModulesManager modulesManager = new MRGSModulesManager();
    /**
     * Volatile so that lifecycle callbacks on other threads see the flag set at the end of init
     * without taking the lock.
     */
    private volatile boolean initialized;
    @Nullable
    private MRGSHost host;

    private MRGServiceImpl() {
    }

    @NonNull
    public static MRGServiceImpl getInstance() {
        return INSTANCE;
    }

    public static void setAppContext(Context context) {
        // A null context is ignored and the earlier one kept. The application context is
        // preferred, so no activity is held, with a fallback to the given context when it has
        // none.
        if (context != null) {
            Context app = context.getApplicationContext();
            appContext = app != null ? app : context;
        }
    }

    public Context getContext() {
        return appContext;
    }

    /** Starts the SDK once; later calls are ignored. */
    public void init(@NonNull Context context, @NonNull MRGServiceParams serviceParams,
                     @NonNull Map<String, Object> settings, MRGSModuleParams... moduleParams) {
        synchronized (this) {
            // A second init returns here, so its params, settings and module params are all
            // ignored.
            if (initialized) {
                MRGSLog.d("MRGService is already initialized");
                return;
            }
            SelfDiagnostics.core.onCoreInitializationCalled();
            setAppContext(context);
            // Copied, so later changes the caller makes to its params do not reach the SDK.
            MRGServiceParams params = serviceParams.copy();
            MRGSLog.setDebuggable(params.isDebuggable());
            MRGSLog.d("MRGService init: " + params);
            DeviceUtils.isAnonymizationEnabled = params.isUserAnonymizationEnabled();
            MRGSApplicationImpl.getInstance().init(params);

            // The back-end traffic: the settings may point it at another server (e.g. this machine).
            Object backendUrl = settings.get("backend_url");
            // Only a String value is taken; a missing value or any other type passes null.
            ApiUtils.setBackendUrl(backendUrl instanceof String ? (String) backendUrl : null);
            TransferManager.start(params.getAppId());
            HostProvider.getInstance().runPingAsync();

            Map<Class<?>, MRGSModuleParams> paramsByClass = new HashMap<>();
            // A null array and null entries are skipped. Params of the same class overwrite each
            // other, so the last one wins.
            if (moduleParams != null) {
                for (MRGSModuleParams moduleParam : moduleParams) {
                    if (moduleParam != null) {
                        paramsByClass.put(moduleParam.getClass(), moduleParam.copy());
                    }
                }
            }
            CountryStoreProvider.INSTANCE.initialize(getContext(), params.getPlatform());
            CountryStoreProvider.INSTANCE.requestCountryCodeInBackground();
            if (params.isAutomaticPaymentTracking()) {
                PurchaseTracker.start(getContext(), params.getAppId(), getHost());
            }
            // The settings are passed as a copy, so the modules cannot change the caller's map.
            modulesManager.initModules(this, params, paramsByClass, new HashMap<>(settings));
            // Set only after the modules have started, so lifecycle calls that arrive during init
            // skip the modules.
            initialized = true;
            SelfDiagnostics.core.onCoreInitializationFinished();
        }
        // These calls run outside the lock, after the flag is set.
        MRGSRemoteConfig.getInstance().fetch();
        MetricsCenter.getInstance().register(this);

        // An activity that was already visible before init gets its start calls now.
        LifecycleWatcher watcher = LifecycleWatcher.getInstance();
        Activity activity = watcher.getCurrentActivity();
        // Lifecycle calls made before init skipped the modules, so an app already in front gets
        // onAppStart and then onStart here.
        if (watcher.isAppStarted() && activity != null) {
            modulesManager.onAppStart(activity);
            modulesManager.onStart(activity);
        }
        SelfDiagnostics.core.onSubscribeOnLifecycleCalled();
        if (watcher.isAppStarted()) {
            SelfDiagnostics.core.onAppStartCalled();
        }
        MRGSLog.d("MRGService initialized");
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Nullable
    @Override
    public Activity getCurrentActivity() {
        return LifecycleWatcher.getInstance().getCurrentActivity();
    }

    @Override
    public int getServerTime() {
        // Falls back to device time while no server time is known.
        return ServerTimeManager.getInstance(getContext()).getInaccurateServerTime();
    }

    /** The URLs of the SDK's back end. */
    @NonNull
    public synchronized MRGSHost getHost() {
        // Created on first use under the instance lock, so every caller shares one host.
        if (host == null) {
            host = new MRGSHost();
        }
        return host;
    }

    /** delegate gets the back end's answers to every request of this action. */
    public void registerTransferManagerDelegate(String action, MRGSTransferManager.MRGSTransferManagerDelegate delegate) {
        MRGSTransferManager.registerDelegate(action, delegate);
    }

    public String getAppsFlyerId() {
        return modulesManager.getAppsFlyerId(getContext());
    }

    @Nullable
    public AppsFlyerProvider getAppsFlyerProvider() {
        return modulesManager.getAppsFlyerProvider();
    }

    @Nullable
    public FirebaseProvider getFirebaseProvider() {
        return modulesManager.getFirebaseProvider();
    }

    @Nullable
    public MobTrackingBridge getMobTrackingBridge() {
        return modulesManager.getMobTrackingBridge();
    }

    public void onNotificationClicked(MRGSMap payload) {
        modulesManager.onNotificationClick(payload);
    }

    /** @deprecated the user id goes through MRGSUsers; this hands it on to the modules. */
    @Deprecated
    public void setCustomerUserId(@Nullable String userId) {
        modulesManager.onSetCustomerUserId(userId);
    }

    public void onConfigUpdated(MRGSConfig config) {
        modulesManager.onConfigUpdated(config);
    }

    // ---- lifecycle, from the watcher ----

    public void onAppStart(Activity activity) {
        // The application object hears of every app start, before and after init; the modules hear
        // only after init.
        MRGSApplicationImpl.getInstance().onAppStart();
        if (initialized) {
            SelfDiagnostics.core.onAppStartCalled();
            modulesManager.onAppStart(activity);
        }
    }

    public void onStart(Activity activity) {
        if (initialized) {
            modulesManager.onStart(activity);
        }
    }

    public void onStop(Activity activity) {
        if (initialized) {
            modulesManager.onStop(activity);
        }
    }

    public void onAppStop(Activity activity) {
        MRGSApplicationImpl.getInstance().onAppStop();
        if (initialized) {
            modulesManager.onAppStop(activity);
        }
    }
}
