/*
 * Static Android helpers that share one Activity, which Init must receive before any other call,
 * since every helper dereferences it. Init resolves the APK path and the expansion OBB path once
 * and caches both. ReadAsset reads a file from the OBB archive when there is one, opening the zip
 * lazily on first use, and otherwise falls back to the APK's bundled assets. The other helpers
 * open URLs, read the display size, use the clipboard and locate the no-backup directory.
 */
package games.my.heart.platformtools;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.net.Uri;
import android.util.Log;

import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class Common {
    private static final String TAG = "PlatformTools.Common";

    private static Activity mActivity;
    private static String mApkFileName;
    private static String mObbFileName;
    private static ZipFile mObbFile;
    /**
     * Set just before the OBB zip is opened, so a failed open is never retried and later reads go
     * straight to the bundled assets.
     */
    private static boolean mObbFileChecked;

    public static void Init(Activity activity) {
        mActivity = activity;
        mApkFileName = getApkFileName();
        mObbFileName = getObbFileName();

        logDebug("apk path: " + mApkFileName + ", obb path: " + mObbFileName);
    }

    public static String GetApkFileName() {
        return mApkFileName;
    }

    public static String GetObbFileName() {
        return mObbFileName;
    }

    /**
     * Prefers the no-backup directory, falls back to the ordinary files directory, and returns
     * null only when both are null.
     */
    public static String GetNoBackupFilesDir() {
        File dir = mActivity.getNoBackupFilesDir();

        if (dir == null) {
            dir = mActivity.getFilesDir();
        }

        return dir != null ? dir.getPath() : null;
    }

    public static void OpenUrl(final String url) {
        // Starting the activity is posted to the UI thread. Any exception inside the runnable,
        // such as having no app that handles the URI, is only logged.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    Activity activity = mActivity;
                    safeStartActivity(activity, intent);
                } catch (Exception e) {
                    logError("Can't open url \"" + url + "\": " + e.getLocalizedMessage());
                }
            }
        });
    }

    // Logs the call and starts the activity only for a non-null intent
    private static void safeStartActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    public static int GetDisplayWidth() {
        Point point = new Point();
        try {
            // getRealSize gives the full display size without subtracting system decorations. Zero
            // is returned on failure, so callers should treat 0 as an unknown size.
            mActivity.getWindowManager().getDefaultDisplay().getRealSize(point);
            return point.x;
        } catch (Exception e) {
            logError("Can't get display info: " + e.toString());
            return 0;
        }
    }

    public static int GetDisplayHeight() {
        Point point = new Point();
        try {
            mActivity.getWindowManager().getDefaultDisplay().getRealSize(point);
            return point.y;
        } catch (Exception e) {
            logError("Can't get display info: " + e.toString());
            return 0;
        }
    }

    public static void CopyToClipboard (String text) {
        ClipboardManager manager = (ClipboardManager) mActivity.getSystemService(mActivity.CLIPBOARD_SERVICE);
        manager.setPrimaryClip(ClipData.newPlainText("Text", text));
    }

    public static String GetClipboard () {
        ClipboardManager manager = (ClipboardManager) mActivity.getSystemService(mActivity.CLIPBOARD_SERVICE);
        ClipData cd = manager.getPrimaryClip();

        // Only the first clip item is read. Null means there is no clip, the clip is empty, or its
        // first item has no text.
        if (cd == null || cd.getItemCount() <= 0) {
            return null;
        }

        ClipData.Item item = cd.getItemAt(0);
        return item.getText() != null ? item.getText().toString() : null;
    }

    public static byte[] ReadAsset(String name) {
        try {
            // OBB entries are looked up under an "assets/" prefix, while the fallback asset
            // manager uses the bare name; for example, "a.png" becomes "assets/a.png" in the zip.
            String fileName = "assets/" + name;

            if (mObbFile == null && !mObbFileChecked && mObbFileName != null) {
                mObbFileChecked = true;
                mObbFile = new ZipFile(mObbFileName);
            }

            if (mObbFile != null) {
                ZipEntry entry = mObbFile.getEntry(fileName);

                if (entry != null) {
                    InputStream is = mObbFile.getInputStream(entry);
                    int size = (int) entry.getSize();
                    byte[] data = new byte[size];
                    int offset = 0;

                    // read may return fewer bytes than requested, so the loop keeps reading until
                    // the full entry size is in the buffer.
                    while (size > 0) {
                        int result = is.read(data, offset, size);
                        size -= result;
                        offset += result;
                    }

                    is.close();
                    return data;
                } else {
                    // A missing entry falls through to the bundled assets below.
                    logDebug("File " + name + " not found in OBB archive");
                }
            }
        } catch (Exception e) {
            // Failures opening or reading the OBB also fall through to the bundled assets rather
            // than returning.
            e.printStackTrace();
            logDebug("Can't read asset file from OBB file");
        }

        AssetManager am = mActivity.getAssets();

        try {
            InputStream is = am.open(name, AssetManager.ACCESS_BUFFER);
            // The buffer size comes from available(), which is taken as the whole length of the
            // asset.
            int size = is.available();
            byte[] data = new byte[size];
            int offset = 0;

            while (size > 0) {
                int result = is.read(data, offset, size);
                size -= result;
                offset += result;
            }

            is.close();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            // Null means the asset is missing from both sources or could not be read.
            return null;
        }
    }

    private static String getApkFileName() {
        String fileName = null;
        try {
            PackageInfo packageInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getApplication().getPackageName(), 0);
            // sourceDir is the installed APK's path. On failure the error is logged and null is
            // cached.
            fileName = packageInfo.applicationInfo.sourceDir;
        } catch (Exception e) {
            logError("Can't read APK path: " + e.getMessage());
        }

        return fileName;
    }

    private static String getObbFileName() {
        String fileName = null;
        try {
            File obbFilePath = mActivity.getObbDir();
            if (obbFilePath.exists()) {
                String packageName = mActivity.getPackageName();
                PackageManager manager = mActivity.getPackageManager();
                PackageInfo info = manager.getPackageInfo(packageName, 0);
                int mainVersion = info.versionCode;

                // The expected name is built from the version code and package name; for example,
                // version 12 of package x.y gives main.12.x.y.obb. Null is returned when the
                // directory or the file is missing.
                File expansionFile = new File(obbFilePath, "main." + mainVersion + "." + packageName + ".obb");
                if (expansionFile.exists()) {
                    fileName = expansionFile.getCanonicalPath();
                }
            }
        } catch (Exception e) {
            logError("Can't read OBB path: " + e.getMessage());
        }

        return fileName;
    }

    private static void logDebug(String text) {
        Log.d(TAG, text);
    }

    private static void logError(String text) {
        Log.e(TAG, text);
    }
}
