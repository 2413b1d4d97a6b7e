/*
 * Downloads a localized title image into one fixed cache file and decodes it on demand.
 * loadTitleImageFile builds the request URL and passes the md5 of any existing file to FileLoader.
 * The download runs on a single-thread executor, and its outcome is only logged. getTitleImage
 * decodes whatever is on disk at call time, whether or not a download has finished.
 */
package games.my.mrgs.showcase.internal.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.showcase.internal.utils.AdsUtils;
import games.my.mrgs.utils.MRGSFileManager;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import kotlin.Unit;

public class TitleManager {

    private final String titleUrl;
    private final Executor executor;
    /**
     * Only logs the result; no state changes and no caller is notified.
     */
    private final FileLoader.OnLoadingCallback titleFileLoadingDelegate = new FileLoader.OnLoadingCallback() {
        @Override
        public void onContentLoaded(String contentId) {
            MRGSLog.d("Showcase title image file loading successful");
        }

        @Override
        public void onContentLoadingCanceled(String contentId) {
            MRGSLog.d("Showcase title image file loading canceled");
        }

        @Override
        public void onContentLoadingFailed(String contentId, FileLoader.LoadingStatus status) {
            MRGSLog.d("Showcase title image file loading failed with status: " + status);
        }
    };

    public TitleManager(String titleUrl) {
        this.titleUrl = titleUrl;
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * BitmapFactory.decodeFile returns null when the file is missing or can't be decoded.
     */
    public Bitmap getTitleImage() {
        final String path = getTitleFile().getAbsolutePath();
        return BitmapFactory.decodeFile(path);
    }

    public void loadTitleImageFile() {
        // Example: titleUrl?appId=A&locale=en&size=W, where the locale is only ever "ru" or "en"
        // and the size comes from AdsUtils.
        String url = titleUrl + "?appId=" + MRGSApplication.getInstance().getAppId()
                + "&locale=" + getLanguage()
                + "&size=" + AdsUtils.getTitleImageWidth();
        MRGSLog.d("Title Load by url: " + url);
        FileLoader.LoadingTask task = FileLoader.loadFile("0", new FileLoader.Job(
                url,
                getTitleFile(),
                getTitleHash()
        ), titleFileLoadingDelegate);
        //noinspection unchecked
        task.executeOnExecutor(executor, new Unit[0]);
    }

    private File getTitleFile() {
        // Called before each read or write so the directory exists before a download writes into
        // it. The mkdirs result is ignored.
        final File cacheDir = new File(AdsUtils.getCacheDir(MRGService.getAppContext()), "0");
        cacheDir.mkdirs();
        return new File(cacheDir, "logo_title");
    }

    private String getTitleHash() {
        String path = getTitleFile().getAbsolutePath();
        boolean isExisted = MRGSFileManager.existFile(path);
        // An empty hash is sent when no file has been downloaded yet.
        return isExisted ? MRGS.md5File(path) : "";
    }

    private String getLanguage() {
        // Russian is kept and every other device language maps to English.
        return MRGSDevice.getInstance().getLanguage().equals("ru")
                ? MRGSDevice.getInstance().getLanguage()
                : "en";
    }
}
