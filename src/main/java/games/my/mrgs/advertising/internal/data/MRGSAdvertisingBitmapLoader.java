/*
 * Decodes an image from a caller-supplied input stream on a background thread and fits it to the
 * task's target width and height, reporting progress and the outcome to the task's listener.
 * doInBackground first reads only the image bounds, rewinds the buffered stream, then either
 * decodes with subsampling or decodes fully and rescales. A failure leaves a null bitmap and a
 * text in errorDescription, which onPostExecute passes to the listener with the task's position
 * and path.
 */
package games.my.mrgs.advertising.internal.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSImageUtils;
import games.my.mrgs.utils.MRGSStreamUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MRGSAdvertisingBitmapLoader extends AsyncTask<String, Integer, Bitmap> {
	/**
	 * Set on each failure path in doInBackground and read in onPostExecute; it keeps its initial
	 * value when decoding succeeds.
	 */
	private String errorDescription = "";
	private final MRGSAdvertisingBitmapLoadingTask _task;

	public MRGSAdvertisingBitmapLoader(MRGSAdvertisingBitmapLoadingTask task){
		_task = task;
	}

	private Bitmap getBitmap(InputStream fileStream) {
		Bitmap bitmap = null;
		if (fileStream != null) {
			bitmap = BitmapFactory.decodeStream(fileStream);
		} else {
			MRGSLog.error("MRGSAdvertising can not open bitmap file. File is not exists at path: " +
					_task.filePath);
		}
		return bitmap;
	}

	/**
	 * Decodes only the header, so no pixel memory is allocated. A null stream or a thrown error
	 * yields an empty Rect, and an unreadable header leaves outWidth and outHeight at -1; the
	 * caller's positive-size check rejects both.
	 */
	private Rect getBitmapSize(InputStream fileStream) {
		if (fileStream != null) {
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(fileStream, null, options);

				int resultWidth = options.outWidth;
				int resultHeight = options.outHeight;

				return new Rect(0, 0, resultWidth, resultHeight);
			} catch (Throwable ignore) {
				MRGSLog.error("MRGSAdvertising can not get bitmap size " + _task.filePath);
			}
		}
		return new Rect(0, 0, 0, 0);
	}

	private Bitmap getScaledBitmap(InputStream fileStream, final int scaling) {
		if (fileStream != null) {
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = false;
				// inSampleSize keeps every Nth pixel in each dimension, so with 2 a 2000x1000
				// image decodes to 1000x500 and needs a quarter of the memory.
				options.inSampleSize = scaling;
				return BitmapFactory.decodeStream(fileStream, null, options);
			} catch (Throwable ignore) {
				MRGSLog.error("MRGSAdvertising can not get scaled bitmap " + _task.filePath);
			}
		}
		return null;
	}

	protected Bitmap doInBackground(String... params) {
		if (!isCancelled()) {
			if (_task == null) {
				errorDescription = "Task is null";
				return null;
			}

			BufferedInputStream bufferedInputStream =
					new BufferedInputStream(_task.fileStream);
			// The mark limit lets the buffer grow to hold the whole stream, so reset() after the
			// bounds pass returns to the first byte; a failed reset lands in the IOException
			// branch.
			bufferedInputStream.mark(Integer.MAX_VALUE);

			long startTime = System.currentTimeMillis();

			MRGSLog.vp("MRGSAdvertising BitmapLoader start");
			publishProgress(0);
			Runtime runtime = Runtime.getRuntime();
			long memory = runtime.maxMemory();
			MRGSLog.vp("MRGSAdvertising BitmapLoader got memory status " +
					(System.currentTimeMillis() - startTime));
			publishProgress(10);

			Rect bitmapSize = getBitmapSize(bufferedInputStream);
			MRGSLog.vp("MRGSAdvertising BitmapLoader got bitmap size " +
					(System.currentTimeMillis() - startTime));
			if (bitmapSize.width() > 0 && bitmapSize.height() > 0) {
				Bitmap resultBitmap = null;
				try {
					bufferedInputStream.reset();

					// The cast truncates: a factor of 2.7 becomes 2 and takes the subsampled path,
					// while 1.9 becomes 1.
					int scaling = (int)MRGSImageUtils.getScaleFactor(
							bitmapSize.width(), bitmapSize.height(), _task.width, _task.height);
					// maxMemory is in bytes. A small heap or a downscale of at least 2 decodes
					// straight to a smaller bitmap; otherwise the full image is decoded and then
					// resized to the exact target size.
					if (memory < 68000000 || scaling >= 2) {
						MRGSLog.vp("MRGSAdvertising BitmapLoader device with low mem " +
								(System.currentTimeMillis() - startTime));
						publishProgress(20);
						resultBitmap = getScaledBitmap(bufferedInputStream, scaling);
						bufferedInputStream.close();
						MRGSLog.vp("MRGSAdvertising BitmapLoader got scaled bitmap " +
								(System.currentTimeMillis() - startTime));
						if (resultBitmap == null) {
							errorDescription = "prescaled bitmap is null at path: " +
									_task.filePath;
						}
						return resultBitmap;
					}

					MRGSLog.vp("MRGSAdvertising BitmapLoader enough mem " +
							(System.currentTimeMillis() - startTime));
					publishProgress(30);
					resultBitmap = getBitmap(bufferedInputStream);
					bufferedInputStream.close();
					MRGSLog.vp("MRGSAdvertising BitmapLoader got original bitmap " +
							(System.currentTimeMillis() - startTime));
					if (resultBitmap != null) {
						publishProgress(40);
						resultBitmap = MRGSImageUtils.scaleBitmap(
								resultBitmap, _task.width, _task.height);
						MRGSLog.vp("MRGSAdvertising BitmapLoader got scaled bitmap " +
								(System.currentTimeMillis() - startTime));
					} else {
						MRGSLog.vp("MRGSAdvertising BitmapLoader can not get original bitmap " +
								(System.currentTimeMillis() - startTime));
						errorDescription = "getBitmap is null at path: " +
								_task.filePath;
					}

					return resultBitmap;
				} catch (OutOfMemoryError e) {
					MRGSLog.vp("MRGSAdvertising BitmapLoader OutOfMemory " +
							(System.currentTimeMillis() - startTime));
					publishProgress(50);
					System.gc();
					MRGSLog.vp("MRGSAdvertising BitmapLoader OutOfMemory after gc " +
							(System.currentTimeMillis() - startTime));
					errorDescription = "Out of memory for image at path: " + _task.filePath;
				}  catch (IOException e) {
                    errorDescription = "Error resetting input stream: " + _task.filePath;
                }
				MRGSStreamUtils.closeSilently(bufferedInputStream);
				return resultBitmap;
            } else {
                MRGSLog.vp("MRGSAdvertising BitmapLoader can not get image size " +
                        (System.currentTimeMillis() - startTime));
                errorDescription = "Can not get image size at path: " + _task.filePath;
                MRGSStreamUtils.closeSilently(bufferedInputStream);
            }
		}

		return null;
	}

	protected void onPostExecute(Bitmap result) {
		// Cancelled loads never reach the listener; a null result arrives together with
		// errorDescription.
		if (_task.listener != null && !isCancelled()) {
			_task.listener.onLoadComplete(_task.position, _task.filePath, result, errorDescription);
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		if (_task.listener != null) {
			_task.listener.onLoadProgress(progress[0], _task.position);
		}
	}

	/**
	 * Describes one load request; position is handed back in every callback to identify the
	 * request.
	 */
	public static class MRGSAdvertisingBitmapLoadingTask {
        public int position;
        public InputStream fileStream;
        public String filePath;
		public int width;
		public int height;
		public MRGSAdvertisingBitmapLoaderListener listener;
	}

	public interface MRGSAdvertisingBitmapLoaderListener {
		/**
		 * Receives the steps doInBackground publishes: some of 0, 10, 20, 30, 40 and 50, depending
		 * on the path taken.
		 */
		void onLoadProgress(int progress, int position);
		void onLoadComplete(int position, String bitmapPath, Bitmap bitmap, String errorDesc);
	}
}
