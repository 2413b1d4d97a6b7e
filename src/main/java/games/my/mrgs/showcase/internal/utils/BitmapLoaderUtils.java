/*
 * Decodes a cached image file on an executor and hands the bitmap back through a listener. with()
 * builds a BitmapLoaderTask holding the file, the target size and the list position. load() stores
 * the listener and starts the task on the given executor. doInBackground reads the header size and
 * then decodes with a subsample factor. onPostExecute reports the bitmap, path, position and any
 * error.
 */
package games.my.mrgs.showcase.internal.utils;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;

import games.my.mrgs.utils.MRGSImageUtils;

import java.io.File;
import java.util.concurrent.Executor;

/**
 * Decodes cached banner files off the main thread, scaled down towards the size they are shown
 * at; the result comes back on the main thread.
 */
public final class BitmapLoaderUtils {

    private BitmapLoaderUtils() {
    }

    public static BitmapLoaderTask with(File file, int width, int height, int position) {
        return new BitmapLoaderTask(file, width, height, position);
    }

    public interface BitmapLoaderListener {
        /** bitmap is null, with the error, when the file can't be decoded. */
        void onLoadComplete(Bitmap bitmap, String filePath, int position, String error);

        void onLoadProgress(int position, int progress);
    }

    public static final class BitmapLoaderTask extends AsyncTask<Void, Void, Bitmap> {
        private final File file;
        private final int width;
        private final int height;
        /**
         * Passed back untouched so the listener can match the result to its list item.
         */
        private final int position;
        /**
         * Set by load just before execution starts; onPostExecute assumes it is non-null, so the
         * task has to be started through load.
         */
        private BitmapLoaderListener listener;
        /**
         * Stays null on success; it is only set when decoding gives no bitmap.
         */
        private String error;

        BitmapLoaderTask(File file, int width, int height, int position) {
            this.file = file;
            this.width = width;
            this.height = height;
            this.position = position;
        }

        public void load(Executor executor, BitmapLoaderListener listener) {
            this.listener = listener;
            executeOnExecutor(executor);
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            String path = file.getAbsolutePath();
            Rect size = MRGSImageUtils.getBitmapSize(path);
            // An unreadable header gives an empty Rect, so decoding is skipped and the result is
            // null with an error message.
            Bitmap bitmap = size.isEmpty() ? null
                    : MRGSImageUtils.loadScaledBitmapFromFilePath(path, size.width(), size.height(), width, height);
            if (bitmap == null) {
                error = "couldn't decode " + path;
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            listener.onLoadComplete(bitmap, file.getAbsolutePath(), position, error);
        }
    }
}
