/*
 * Finds the modules listed in MRGSModules whose classes can be loaded, creates one instance of
 * each by reflection and initialises them in order. It then forwards lifecycle, remote-config,
 * user-id, integration-check and notification events to the modules that implement the matching
 * listener interface. Modules whose init succeeds and that implement AppsFlyerProvider or
 * FirebaseProvider are also kept in fields for direct access. initModules must run first: until
 * then the module list is empty and every broadcast does nothing. Modules whose init returns false
 * or throws stay in the list and still receive events.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.appsflyer.AppsFlyerProvider;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.firebase.FirebaseProvider;
import games.my.mrgs.internal.integration.CheckIntegrationRequest;
import games.my.mrgs.internal.integration.CheckIntegrationResult;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.integration.OnIntegrationInterceptor;
import games.my.mrgs.internal.notification.NotificationListener;
import games.my.mrgs.internal.users.UserChangeListener;
import games.my.mrgs.internal.utils.AppsFlyerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class MRGSModulesManager implements OnIntegrationInterceptor
{
    /**
     * Set only in initModules, and only for a module whose init returned true; while it is null,
     * getAppsFlyerId falls back to AppsFlyerUtils.
     */
    private AppsFlyerProvider appsFlyerProvider;
    private FirebaseProvider firebaseProvider;

    /**
     * Empty until initModules replaces it, and that emptiness is the guard that lets initModules
     * run only once.
     */
    private List<MRGSModule> mrgsModules = new ArrayList<>();

    public void initModules(MRGService mrgService, MRGServiceParams serviceParams, Map config, Map options)
    {
        // A second call does nothing; but if no module class is found, createModules returns an
        // empty list and a later call tries again.
        if (mrgsModules.isEmpty())
        {
            mrgsModules = createModules();

            for (MRGSModule mrgsModule : mrgsModules)
            {
                try
                {
                    // Modules are initialised in MRGSModules order, and a failure is logged and
                    // recorded before the loop moves on to the next module.
                    boolean initStatus = mrgsModule.init(mrgService, serviceParams, config, options);

                    if (initStatus)
                    {
                        MRGSLog.d(String.format("Module %s (%s) was initialised", mrgsModule.getName(), mrgsModule.getVersionString()));

                        // The two provider checks are independent, so one module can fill both
                        // fields, and a later module of the same type replaces an earlier one.
                        if (mrgsModule instanceof AppsFlyerProvider)
                        {
                            appsFlyerProvider = ((AppsFlyerProvider) mrgsModule);
                            MRGSLog.d("ModuleManger: AppsFlyerProvider was found");
                        }

                        if (mrgsModule instanceof FirebaseProvider)
                        {
                            firebaseProvider = ((FirebaseProvider) mrgsModule);
                            MRGSLog.d("ModuleManger: FirebaseProvider was found");
                        }
                    }
                    else
                    {
                        MRGSLog.d("Couldn't initialise module " + mrgsModule.getName() + "!!!");
                        MRGSIntegrationCheck.getInstance().setSomeSdkWasNotInitialized();
                    }
                }
                catch (Throwable error)
                {
                    // Catching Throwable also covers Errors such as NoClassDefFoundError raised
                    // inside a module, so the remaining modules are still initialised.
                    MRGSLog.error("Couldn't initialise module " + mrgsModule.getName() + " : " + error.getMessage(), error);
                    MRGSIntegrationCheck.getInstance().addProblems(mrgsModule.getName(), error.getMessage());
                }
            }
        }
    }

    /**
     * Returns a raw list with one instance per MRGSModules constant whose class loads and whose
     * no-argument constructor succeeds, even if that constructor is not public; other classes are
     * skipped. The cast assumes each such class implements MRGSModule.
     */
    private List createModules()
    {
        List<MRGSModule> modules = new ArrayList<>(MRGSModules.values().length);

        for (MRGSModules moduleName : MRGSModules.values())
        {
            String fullModuleName = moduleName.fullName();
            // Checking first means a module that is not bundled is skipped quietly, whereas
            // createDeclaredInstance would log an error for a missing class.
            if (MRGSReflection.isClassExists(fullModuleName))
            {
                MRGSReflection.Instance reflection = MRGSReflection.createDeclaredInstance(fullModuleName);
                if (reflection.getOriginalInstance() != null)
                {
                    modules.add((MRGSModule) reflection.getOriginalInstance());
                }
            }
        }

        return modules;
    }

    /**
     * onAppStart, onStart, onStop and onAppStop pass the activity only to MRGSLifecycleListener
     * modules; unlike onConfigUpdated they have no try, so an exception from one module stops the
     * loop and reaches the caller.
     */
    public void onAppStart(Activity activity)
    {
        for (MRGSModule mrgsModule : mrgsModules)
        {
            if (mrgsModule instanceof MRGSLifecycleListener)
            {
                ((MRGSLifecycleListener) mrgsModule).onAppStart(activity);
            }
        }
    }

    public void onStart(Activity activity)
    {
        for (MRGSModule mrgsModule : mrgsModules)
        {
            if (mrgsModule instanceof MRGSLifecycleListener)
            {
                ((MRGSLifecycleListener) mrgsModule).onStart(activity);
            }
        }
    }


    public void onStop(Activity activity)
    {
        for (MRGSModule mrgsModule : mrgsModules)
        {
            if (mrgsModule instanceof MRGSLifecycleListener)
            {
                ((MRGSLifecycleListener) mrgsModule).onStop(activity);
            }
        }
    }

    public void onAppStop(Activity activity)
    {
        for (MRGSModule mrgsModule : mrgsModules)
        {
            if (mrgsModule instanceof MRGSLifecycleListener)
            {
                ((MRGSLifecycleListener) mrgsModule).onAppStop(activity);
            }
        }
    }

    public void onConfigUpdated(MRGSConfig remoteConfig)
    {
        for (MRGSModule mrgsModule : mrgsModules)
        {
            // Each call has its own try, so a module that throws does not keep the config from the
            // modules after it.
            if (mrgsModule instanceof MRGSRemoteConfig.OnUpdateConfigListener)
            {
                try
                {
                    ((MRGSRemoteConfig.OnUpdateConfigListener) mrgsModule).onConfigUpdated(remoteConfig);
                }
                catch (Throwable error)
                {
                    MRGSLog.error("Couldn't send remote config to " + mrgsModule.getName() + " cause: ", error);
                }
            }
        }
    }

    /**
     * A null uid is not sent to AppsFlyer but still reaches every UserChangeListener:
     * onSetCustomerUserId(null) skips setCustomerUserId and calls onUserChanged(null).
     */
    public void onSetCustomerUserId(String uid)
    {
        if (appsFlyerProvider != null)
        {
            if (uid != null)
            {
                appsFlyerProvider.setCustomerUserId(uid);
            }
        }

        for (MRGSModule mrgsModule : mrgsModules)
        {
            if (mrgsModule instanceof UserChangeListener)
            {
                ((UserChangeListener) mrgsModule).onUserChanged(uid);
            }
        }
    }

    /**
     * Uses the initialised AppsFlyer module when there is one; before initModules, or when there
     * is no such module, it reads the id through AppsFlyerUtils with the given context.
     */
    public String getAppsFlyerId(Context context)
    {
        String afId;

        if (appsFlyerProvider != null)
        {
            afId = appsFlyerProvider.getAppsFlyerId();
        }
        else
        {
            afId = AppsFlyerUtils.getAppsFlyerId(context);
        }

        return afId;
    }

    /**
     * The manager acts as a single interceptor and relays both integration-check callbacks to each
     * module that is itself an OnIntegrationInterceptor.
     */
    @Override
    public void onInterceptRequest(CheckIntegrationRequest request)
    {
        for (MRGSModule mrgsModule : mrgsModules)
        {
            if (mrgsModule instanceof OnIntegrationInterceptor)
            {
                ((OnIntegrationInterceptor) mrgsModule).onInterceptRequest(request);
            }
        }
    }

    @Override
    public void onIntegrationResult(CheckIntegrationResult result)
    {
        for (MRGSModule module : mrgsModules)
        {
            if (module instanceof OnIntegrationInterceptor)
            {
                ((OnIntegrationInterceptor) module).onIntegrationResult(result);
            }
        }
    }

    /**
     * Click data goes to the NotificationListener modules in list order, and an exception from one
     * module stops the loop.
     */
    public void onNotificationClick(MRGSMap notificationObject)
    {
        for (MRGSModule module : mrgsModules)
        {
            if (module instanceof NotificationListener)
            {
                ((NotificationListener) module).onNotificationClicked(notificationObject);
            }
        }
    }

    public AppsFlyerProvider getAppsFlyerProvider()
    {
        return appsFlyerProvider;
    }

    public FirebaseProvider getFirebaseProvider()
    {
        return firebaseProvider;
    }

    public MobTrackingBridge getMobTrackingBridge()
    {
        return null;
    }
}
