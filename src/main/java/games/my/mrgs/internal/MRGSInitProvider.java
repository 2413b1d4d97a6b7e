/*
 * Runs during app start-up as a content provider, because Android creates providers before
 * Application.onCreate. Its onCreate hands the context to MRGServiceImpl and, when that context is
 * an Application, registers the activity lifecycle watcher on it. Each of these steps is reported
 * to the core self-diagnostics.
 */
package games.my.mrgs.internal;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import games.my.mrgs.internal.diagnostics.CoreDiagnostic;
import games.my.mrgs.internal.diagnostics.SelfDiagnostics;
import games.my.mrgs.internal.lifecycle.ActivityLifecycleWatcher;
import games.my.mrgs.internal.lifecycle.LifecycleWatcher;

public class MRGSInitProvider extends ContentProvider
{
    private static final String TAG = "MRGSInitProvider";

    @Override
    public boolean onCreate()
    {
        CoreDiagnostic coreDiag = SelfDiagnostics.core;
        coreDiag.onInitProviderCalled();

        // The context is passed to MRGServiceImpl before the type check, so it is set even when
        // the lifecycle watcher cannot be started.
        Context appContext = getContext();
        MRGServiceImpl.setAppContext(appContext);

        if (appContext instanceof Application)
        {
            coreDiag.onInitProviderCalledWithApp();

            Log.d(TAG, "Starting lifecycle watcher");

            Application app = (Application) appContext;
            // The cast requires LifecycleWatcher.getInstance to return an
            // ActivityLifecycleWatcher; any other type throws ClassCastException at start-up.
            ActivityLifecycleWatcher lifecycleWatcher = (ActivityLifecycleWatcher) LifecycleWatcher.getInstance();
            lifecycleWatcher.registerActivityLifecycle(app);

            coreDiag.initProviderInitializedWatcher();
        }
        else
        {
            Log.d(TAG, "Starting lifecycle watcher was failed, cause applicationContest is null");
        }

        // Returning false tells Android that the provider did not load; nothing here depends on it
        // serving data.
        return false;
    }

    /**
     * query and the other data methods below do nothing and return null or 0, so the provider
     * exposes no data.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return null;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
