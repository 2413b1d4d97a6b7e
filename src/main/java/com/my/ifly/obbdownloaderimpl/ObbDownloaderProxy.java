/*
 * Holds back the main activity until the APK expansion (OBB) file is present and readable. Init
 * either starts the main activity at once or checks for the file, asks for storage permission when
 * needed, and starts a download through the expansion downloader library. Permission requests go
 * through a single pending callback field that onRequestPermissionsResult resolves, with one
 * automatic retry before a reboot prompt. Service state and progress arrive through the
 * IDownloaderClient callbacks and drive the caller-supplied progress bar, status text, pause
 * button and cellular message. The hosting activity forwards OnStart, OnStop and
 * onRequestPermissionsResult, and the client stub is connected only while started.
 */
package com.my.ifly.obbdownloaderimpl;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Messenger;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.my.ifly.appservicesinterfaces.IObbDownloader;
import com.my.ifly.appservicesinterfaces.ObbDownloaderSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ObbDownloaderProxy implements IDownloaderClient, IObbDownloader {
    private static final String TAG = "ObbDownloaderProxy";
    /**
     * Request code passed to ActivityCompat.requestPermissions and matched in
     * onRequestPermissionsResult to recognize the storage permission answer.
     */
    private static final int START_ACTIVITY_REQUEST_WRITE_EXTERNAL_STORAGE = 98453;

    private Activity mActivity;
    private IObbDownloader.Callbacks mCallbacks;
    /**
     * True while the pause button shows the resume label; the button's click handler uses it to
     * choose between continue and pause.
     */
    private boolean mStatePaused;
    private ProgressBar mProgressBar;
    private TextView mStatusText;
    private View mCellMessage;
    private Button mPauseButton;
    /**
     * Proxy to the download service, null until onServiceConnected runs; the cellular and pause
     * buttons do nothing while it is null.
     */
    private IDownloaderService mRemoteService;
    /**
     * Created only in initDownloader; while it is null, OnStart and OnStop skip connecting.
     */
    private IStub mDownloaderClientStub;
    /**
     * Allows one automatic re-request after the first denial; once cleared, a further denial shows
     * the reboot alert instead.
     */
    private boolean mIsFirstPermissionRequest = true;
    /**
     * Continuation for the permission request in progress; it is kept for the retry after a first
     * denial and cleared by callRequestPermissionsCallback.
     */
    private IRequestPermissionsCallback mRequestPermissionsCallback;
    /**
     * Whether the activity is between OnStart and OnStop, so a stub created later connects
     * immediately only if the activity is already started.
     */
    private boolean mStarted;

    /**
     * Stores the activity and callbacks, then takes one of four paths: no download needed starts
     * the main activity; a missing file starts the downloader if the OBB path is writable,
     * otherwise after permission is granted; an existing file starts the main activity if it
     * reads, otherwise after permission is granted. A denial on either permission path finishes
     * the activity.
     */
    @Override
    public void Init(Activity activity, boolean needDownload, IObbDownloader.Callbacks callbacks, ObbDownloaderSettings settings) {
        mActivity = activity;
        mCallbacks = callbacks;

        // initUi is skipped on this path, so the settings views are never touched when no download
        // is required.
        if (!needDownload) {
            callbacks.startMainActivity();
            return;
        }

        initUi(settings);
        logMessage("create...");

        boolean hasObb = hasObbFile();
        if (!hasObb) {
            logMessage("no obb, try download...");
            // canWriteObb is also false when the OBB directory does not exist or the version
            // lookup fails, which leads to the permission path.
            if (canWriteObb()) {
                initDownloader();
            } else {
                logMessage("can't write OBB file,request permissions...");
                requestWritePermissions(new IRequestPermissionsCallback() {
                    @Override
                    public void OnRequestCompleted(boolean isGranted) {
                        if (isGranted) {
                            logMessage("got write permissions, start downloaded");
                            initDownloader();
                        } else {
                            logMessage("can't get write permissions, finish");
                            mActivity.finish();
                        }
                    }
                });
            }
        } else {
            logMessage("has obb, start unity...");
            if (canReadObb()) {
                logMessage("can read obb, start");
                callbacks.startMainActivity();
            } else {
                logMessage("can't read obb, request permissions");
                // Read access is requested through the same write-permission dialog and request.
                requestWritePermissions(new IRequestPermissionsCallback() {
                    @Override
                    public void OnRequestCompleted(boolean isGranted) {
                        if (isGranted) {
                            logMessage("got permissions, start unity");
                            mCallbacks.startMainActivity();
                        } else {
                            logMessage("can't get write permissions, finish");
                            mActivity.finish();
                        }
                    }
                });
            }
        }
    }

    /**
     * Connects only if initDownloader has already created the stub; otherwise initDownloader
     * connects it itself when it sees mStarted.
     */
    @Override
    public void OnStart() {
        mStarted = true;
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.connect(mActivity);
        }
    }

    @Override
    public void OnStop() {
        mStarted = false;
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.disconnect(mActivity);
        }
    }


    /**
     * Handles only the storage request code. A grant resolves the pending callback with true. A
     * denial re-requests once and then shows the reboot alert, so these paths end in finish()
     * through the dialogs and never resolve the callback with false.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        logMessage("RequestPermissionsResult permissions: " + permissions.length
                + " grantResults: " + grantResults);
        switch (requestCode) {
            case START_ACTIVITY_REQUEST_WRITE_EXTERNAL_STORAGE:
                // An empty results array, which the platform delivers when the request is
                // interrupted, counts as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callRequestPermissionsCallback(true);
                } else {
                    // 第一次被拒绝时再请求一次，否则提示重启设备
                    if (mIsFirstPermissionRequest) {
                        mIsFirstPermissionRequest = false;
                        // Reuses the stored callback, so the original Init or completion branch
                        // still runs if the second request is granted.
                        requestWritePermissions(mRequestPermissionsCallback);
                    } else {
                        showRebootDeviceAlert();
                    }
                }
                break;
        }
    }

    /**
     * Stores the callback first, then resolves it at once if the permission is already held.
     * Otherwise it shows an explanation dialog whose OK button starts the system request and whose
     * cancel button finishes the activity; the answer arrives in onRequestPermissionsResult.
     */
    private void requestWritePermissions(IRequestPermissionsCallback callback) {
        mRequestPermissionsCallback = callback;

        int permissionCheck = ContextCompat.checkSelfPermission(mActivity,
                WRITE_EXTERNAL_STORAGE);

        logMessage(WRITE_EXTERNAL_STORAGE + " permissionCheck = " + permissionCheck);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Not cancelable, so the user has to pick one of the two buttons.
            new AlertDialog.Builder(mActivity)
                    .setTitle(mActivity.getString(R.string.write_permission_explain_title))
                    .setMessage(mActivity.getString(R.string.write_permission_explain_message))
                    .setCancelable(false)
                    .setPositiveButton(mActivity.getString(R.string.write_permission_explain_btn_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Prompt the user once explanation has been shown
                            ActivityCompat.requestPermissions(mActivity,
                                    new String[]{WRITE_EXTERNAL_STORAGE},
                                    START_ACTIVITY_REQUEST_WRITE_EXTERNAL_STORAGE);
                        }
                    }
            )
                    .setNegativeButton(mActivity.getString(R.string.write_permission_explain_btn_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Finishing here leaves the stored callback unrun.
                            mActivity.finish();
                        }
                    }
            )
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
        } else {
            callRequestPermissionsCallback(true);
        }
    }

    /**
     * Final step after a second denial: a non-cancelable alert whose only button finishes the
     * activity.
     */
    private void showRebootDeviceAlert() {
        new AlertDialog.Builder(mActivity)
                .setTitle(mActivity.getString(R.string.reboot_device_explain_title))
                .setMessage(mActivity.getString(R.string.reboot_device_explain_message))
                .setCancelable(false)
                .setPositiveButton(mActivity.getString(R.string.reboot_device_explain_btn_close),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mActivity.finish();
                    }
                }
            )
        .setIcon(android.R.drawable.ic_dialog_alert)
        .show();
    }

    /**
     * Clears the field before invoking the callback, so a request started from inside the callback
     * keeps its own stored callback. Must only run while a request is pending, since the field is
     * dereferenced without a check.
     */
    private void callRequestPermissionsCallback(boolean isGranted) {
        IRequestPermissionsCallback callback = mRequestPermissionsCallback;

        mRequestPermissionsCallback = null;
        callback.OnRequestCompleted(isGranted);
    }

    /**
     * Takes the views from the settings, sets the button texts, hides every view and wires the
     * three buttons. The bar starts at max 100 and progress 0 until byte counts arrive. Must run
     * before initDownloader, which makes the views visible again.
     */
    private void initUi(ObbDownloaderSettings settings) {
        mPauseButton = settings.PauseButton;
        mStatusText = settings.StatusText;
        mProgressBar = settings.ProgressBar;
        mCellMessage = settings.CellMessage;
        Button wifiSettings = settings.WifiButton;

        Button resumeOnCell = settings.CellButton;
        wifiSettings.setText(mActivity.getResources().getString(R.string.btn_open_wifi));
        resumeOnCell.setText(mActivity.getResources().getString(R.string.btn_use_cell));
        settings.MobileInfo.setText(mActivity.getResources().getString(R.string.obb_downloader_allow_mobile));

        mStatusText.setText("");
        mProgressBar.setMax(100);
        mProgressBar.setProgress(0);
        mCellMessage.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
        mStatusText.setVisibility(View.GONE);
        mPauseButton.setVisibility(View.GONE);

        wifiSettings.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only opens the system Wi-Fi settings; the download is not touched here.
                mActivity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        resumeOnCell.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRemoteService == null) {
                    return;
                }
                // Allows cellular transfer and resumes, then hides the prompt that
                // onDownloadStateChanged shows for the Wi-Fi and cellular states.
                mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                mRemoteService.requestContinueDownload();
                mCellMessage.setVisibility(View.GONE);
            }
        });

        mPauseButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRemoteService == null) {
                    return;
                }
                if (mStatePaused) {
                    mRemoteService.requestContinueDownload();
                } else {
                    mRemoteService.requestPauseDownload();
                }
                // Flips the label immediately; the next onDownloadStateChanged sets it again from
                // the service state.
                setButtonPausedState(!mStatePaused);
            }
        });
    }

    /**
     * Creates the client stub and connects it if the activity is already started; otherwise
     * OnStart does this later. It then shows the progress views with the pause label and asks the
     * library to start the service.
     */
    private void initDownloader() {
        logMessage("try start download...");

        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this,
                ObbDownloaderService.class);
        if (mStarted) {
            mDownloaderClientStub.connect(mActivity);
        }

        mProgressBar.setVisibility(View.VISIBLE);
        mPauseButton.setVisibility(View.VISIBLE);
        mStatusText.setVisibility(View.VISIBLE);
        setButtonPausedState(false);

        tryStartDownload();
    }

    /**
     * Runs for the completed state. It starts the main activity if one byte of the file can be
     * read; otherwise it hides the progress views and asks for permission first, and a grant
     * starts the main activity.
     */
    private void onDownloadFileCompleted() {
        if (canReadObb()) {
            mCallbacks.startMainActivity();
        } else {
            mCellMessage.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
            mStatusText.setVisibility(View.GONE);
            mPauseButton.setVisibility(View.GONE);
            requestWritePermissions(new IRequestPermissionsCallback() {
                @Override
                public void OnRequestCompleted(boolean isGranted) {
                    if (isGranted) {
                        mCallbacks.startMainActivity();
                    } else {
                        mActivity.finish();
                    }
                }
            });
        }
    }

    // 改变暂停状态
    private void setButtonPausedState(boolean paused) {
        mStatePaused = paused;
        // The button always offers the opposite action: the resume label while paused and the
        // pause label while running.
        int stringResourceId = paused ? R.string.btn_resume : R.string.btn_pause;
        mPauseButton.setText(stringResourceId);
    }

    /// 获取 OBB 下载到的本地文件路径
    private File getObbFile() {
        // Builds main.<versionCode>.<packageName>.obb inside the app's OBB directory, for example
        // main.12.<packageName>.obb for version code 12. Returns null when the directory is absent
        // or the package lookup fails; a non-null result may still name a file that does not
        // exist.
        File obbDir;
        String packageName;
        int versionCode;

        obbDir = mActivity.getObbDir();
        if (!obbDir.exists()) {
            return null;
        }

        packageName = mActivity.getPackageName();
        try {
            versionCode = mActivity.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        File result = new File(obbDir, "main." + versionCode + "." + packageName + ".obb");
        return result;
    }

    private boolean hasObbFile() {
        File obbFile = getObbFile();
        // A null path from getObbFile counts as no file.
        return obbFile != null && obbFile.exists();
    }

    // 只读取一个字节，看看是否失败
    private boolean canReadObb() {
        File obbFile = getObbFile();
        if (obbFile != null) {
            int result;
            try {
                FileInputStream is = new FileInputStream(obbFile);
                result = is.read();
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            // read returns -1 at end of file, so an empty file counts as unreadable even though
            // opening it succeeded.
            return result != -1;
        }
        return false;
    }

    /**
     * Tests writability by opening the path in append mode, which creates the file if it is
     * missing, then closes and deletes it. Any IOException from opening, such as denied access,
     * gives false, and a null path gives false too.
     */
    private boolean canWriteObb() {
        File obbFile = getObbFile();
        if (obbFile != null) {
            try {
                FileOutputStream os = new FileOutputStream(obbFile, true);
                os.close();
                obbFile.delete();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Builds a pending intent that relaunches this same activity class with the launch intent's
     * action and categories, so a tap on the download notification returns to it. The library then
     * starts the service only if the file is still needed.
     */
    private void tryStartDownload() {
        try {
            Intent launchIntent = mActivity.getIntent();
            Intent intentToLaunchThisActivityFromNotification = new Intent(mActivity,
                    mActivity.getClass());

            // NEW_TASK is needed when starting from outside an activity, such as the notification;
            // CLEAR_TOP closes activities above an existing instance in its task.
            intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

            if (null != launchIntent.getCategories()) {
                for (String category : launchIntent.getCategories()) {
                    intentToLaunchThisActivityFromNotification.addCategory(category);
                }
            }

            int PENDING_FLAG;
            // From API 31 a pending intent has to declare its mutability, so FLAG_MUTABLE is added
            // there; older versions get only FLAG_UPDATE_CURRENT.
            if (Build.VERSION.SDK_INT >= 31) {
                PENDING_FLAG = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
            } else {
                PENDING_FLAG = PendingIntent.FLAG_UPDATE_CURRENT;
            }

            PendingIntent pendingIntent = PendingIntent.getActivity(mActivity,
                    0,
                    intentToLaunchThisActivityFromNotification,
                    PENDING_FLAG);

            int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(mActivity,
                    pendingIntent,
                    ObbDownloaderService.class);

            logMessage("startResult=" + startResult);
            // 是否需要开始下载，如果不需要下载，比如已经有obb文件，就开始主活动，否则等待回调
            if (startResult == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                logMessage("start unity");
                mCallbacks.startMainActivity();
            } else {
                logMessage("wait for download");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the service messenger in a proxy and registers this client's messenger with it, so the
     * service can send state and progress back. This relies on mDownloaderClientStub having been
     * created in initDownloader.
     */
    @Override
    public void onServiceConnected(Messenger m) {
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    /**
     * Maps each state to three flags: showCell for the four Wi-Fi and cellular pauses, isPaused
     * for the failed and paused states, and notifyProgress for idle, connecting and fetching,
     * which makes the bar indeterminate. An unknown state counts as paused and indeterminate.
     * Completed returns early into onDownloadFileCompleted and leaves the views as they are.
     */
    @Override
    public void onDownloadStateChanged(int newState) {
        String stateDescription = getStateDescription(newState);
        logMessage("download state changed to: " + stateDescription + "(" + newState + ")");

        boolean showCell = false;
        boolean isPaused = false;
        boolean notifyProgress = false;

        switch (newState) {
            case IDownloaderClient.STATE_IDLE:
            case IDownloaderClient.STATE_CONNECTING:
            case IDownloaderClient.STATE_FETCHING_URL:
                notifyProgress = true;
                break;
            // Downloading keeps all three flags false: a determinate bar, the pause label and the
            // cellular prompt hidden.
            case IDownloaderClient.STATE_DOWNLOADING:
                break;
            case IDownloaderClient.STATE_FAILED_CANCELED:
            case IDownloaderClient.STATE_FAILED:
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
            case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
                isPaused = true;
                break;
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_NEED_WIFI:
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED:
                isPaused = true;
                showCell = true;
                break;
            case IDownloaderClient.STATE_PAUSED_ROAMING:
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
            case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
                isPaused = true;
                break;
            case IDownloaderClient.STATE_COMPLETED:
                onDownloadFileCompleted();
                return;
            default:
                isPaused = true;
                notifyProgress = true;
                break;
        }

        // Visibility is changed only when it differs from the wanted value.
        if (mCellMessage.getVisibility() != (showCell ? View.VISIBLE : View.GONE)) {
            mCellMessage.setVisibility(showCell ? View.VISIBLE : View.GONE);
        }

        // 设置暂停按钮的名称
        setButtonPausedState(isPaused);
        // getStateDescription returns null for unmapped states, so the previous status text stays.
        if (stateDescription != null)
            mStatusText.setText(stateDescription);
        mProgressBar.setIndeterminate(notifyProgress);
    }


    /**
     * Maps a state to a localized string, using -1 as the no-match marker that yields null. The
     * three Wi-Fi-disabled and need-Wi-Fi states share one text, and the need-cellular-permission
     * state gets its own.
     */
    private String getStateDescription(int state) {
        int resourceId = -1;

        switch (state) {
            case IDownloaderClient.STATE_DOWNLOADING:
                resourceId = R.string.state_downloading;
                break;

            case IDownloaderClient.STATE_FETCHING_URL:
                resourceId = R.string.state_fetching_url;
                break;

            case IDownloaderClient.STATE_CONNECTING:
                resourceId = R.string.state_connecting;
                break;

            case IDownloaderClient.STATE_COMPLETED:
                resourceId = R.string.state_completed;
                break;

            case IDownloaderClient.STATE_FAILED:
                resourceId = R.string.state_failed;
                break;

            case IDownloaderClient.STATE_FAILED_CANCELED:
                resourceId = R.string.state_failed_cancelled;
                break;

            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
                resourceId = R.string.state_failed_fetching_url;
                break;

            case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
                resourceId = R.string.state_failed_sdcard_full;
                break;

            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                resourceId = R.string.state_failed_unlicensed;
                break;

            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                resourceId = R.string.state_paused_by_request;
                break;

            case IDownloaderClient.STATE_PAUSED_ROAMING:
                resourceId = R.string.state_paused_roaming;
                break;

            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                resourceId = R.string.state_paused_sdcard_unavailable;
                break;

            case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
                resourceId = R.string.state_paused_network_unavailable;
                break;

            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED:
            case IDownloaderClient.STATE_PAUSED_NEED_WIFI:
                resourceId = R.string.state_paused_wifi_disabled;
                break;

            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
                resourceId = R.string.state_paused_wifi_unavailable;
                break;

            case IDownloaderClient.STATE_IDLE:
                resourceId = R.string.state_idle;
                break;
        }

        return resourceId != -1 ? mActivity.getResources().getString(resourceId)
                : null;
    }

    /**
     * Shifts both byte counts right by 8, which divides by 256, so totals above Integer.MAX_VALUE
     * fit the int progress bar; a 4,000,000,000-byte total becomes 15,625,000. The percentage uses
     * the unshifted longs, so 1,000,000,000 of 4,000,000,000 shows 25%.
     */
    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        mProgressBar.setMax((int) (progress.mOverallTotal >> 8));
        mProgressBar.setProgress((int) (progress.mOverallProgress >> 8));
        mStatusText.setText(mActivity.getString(R.string.obb_downloader_download,
                Long.toString(progress.mOverallProgress * 100 / progress.mOverallTotal) + "%"));
    }

    // 输出调试日志
    private void logMessage(String msg) {
        Log.d(TAG, msg);
    }

    // 返回是否优先使用此实现
    @Override
    public boolean IsPrefferedImplementation() {
        return true;
    }

    /**
     * One-shot continuation for a permission request, run by callRequestPermissionsCallback; in
     * this code it is only ever called with true.
     */
    private interface IRequestPermissionsCallback {
        void OnRequestCompleted(boolean isGranted);
    }
}
