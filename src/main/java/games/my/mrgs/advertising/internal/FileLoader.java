/*
 * Brings a campaign's files into local storage and reports one outcome per campaign. A LoadingTask
 * walks its jobs in order on a background thread. For each job, it first keeps a file that is
 * already present and matches, and otherwise downloads it, stopping at the first download that
 * fails. ZipLoadingTask runs that same pass and then unpacks every downloaded .zip beside itself.
 * Only the final status reaches the FileLoadingDelegate, from onPostExecute.
 */
package games.my.mrgs.advertising.internal;

import android.os.AsyncTask;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSStreamUtils;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads a campaign's files into the cache, each checked by md5 against the server's ETag or the
 * job's hash (shared by the adverts and the Game Center). The tasks report to a delegate on the
 * main thread.
 */
@SuppressWarnings("WeakerAccess")
public class FileLoader {

    /**
     * BROKEN_FILE covers a missing file, an md5 mismatch and a failed unpack. STORAGE_ERROR comes
     * from FileNotFoundException, NO_CONNECTION from any other IOException, and INVALID_REQUEST
     * from an HTTP status other than 200.
     */
    public enum LoadingStatus {
        OK, BROKEN_FILE, STORAGE_ERROR, NO_CONNECTION, INVALID_REQUEST, INVALID_LINK
    }

    /**
     * Both calls pass the campaign id the task was built with. The task makes exactly one of them,
     * unless its delegate is null.
     */
    public interface FileLoadingDelegate {
        void onContentLoaded(String id);

        void onContentLoadingFailed(String id, LoadingStatus status);
    }

    /** One file: where it comes from, where it goes, and the md5 it must have. */
    public static class Job {
        public final String link;
        public final File data;
        public final String hash;
        /**
         * When true, an existing file is accepted without any request, and a downloaded file is
         * accepted without hashing.
         */
        public final boolean isCheckHasDisabled;

        public Job(String link, File data, String hash) {
            this(link, data, hash, false);
        }

        public Job(String link, File data, String hash, boolean isCheckHasDisabled) {
            this.link = link;
            this.data = data;
            this.hash = hash;
            this.isCheckHasDisabled = isCheckHasDisabled;
        }
    }

    public static class LoadingTask extends AsyncTask<Void, Void, LoadingStatus> {
        private static final String TAG = LoadingTask.class.getSimpleName();

        private final FileLoadingDelegate _delegate;
        /**
         * A raw list whose elements are cast to Job by both tasks.
         */
        protected final List _data;
        protected final String _campaignId;

        public LoadingTask(String campaignId, List data, FileLoadingDelegate delegate) {
            _data = data;
            _campaignId = campaignId;
            _delegate = delegate;
        }

        @Override
        protected LoadingStatus doInBackground(Void... params) {
            // With an empty job list the loop never runs and the task reports OK.
            LoadingStatus status = LoadingStatus.OK;
            // _data is a raw List, so every element must be a Job or this cast throws
            // ClassCastException.
            for (Object o : _data) {
                Job job = (Job) o;

                // Any non-OK result here, even NO_CONNECTION or INVALID_REQUEST, still leads to a
                // download attempt.
                status = exists(job.link, job.data, job.hash, job.isCheckHasDisabled);
                if (status == LoadingStatus.OK) {
                    continue;
                } else {
                    status = downloadFile(job.link, job.data, job.hash, job.isCheckHasDisabled);
                    // The first failed download ends the pass, so later jobs are neither checked
                    // nor fetched, and this failure becomes the task's result.
                    if (status != LoadingStatus.OK) {
                        break;
                    }
                }
            }
            return status;
        }

        private HttpURLConnection openConnection(String url) throws IOException {
            MRGServiceImpl impl = (MRGServiceImpl) MRGService.getInstance();
            // When MRGSAdvertisingUtils.validateLink accepts the link, it is opened as given;
            // otherwise it is appended to the string from getMRGSHost().
            return (HttpURLConnection) (MRGSAdvertisingUtils.validateLink(url) ?
                    new URL(url)
                    : new URL(impl.getHost().getMRGSHost() + url))
                    .openConnection();
        }

        /**
         * Проверяет, что файл существует и его хеш совпадает с хешем на сервере
         */
        private LoadingStatus exists(final String address, final File filenameToSave, final String expectedHash, final boolean _isCheckHasDisabled) {
            try {
                if (!filenameToSave.exists()) {
                    final String errMsg = "file is not exist for link: " + address + " at path " + filenameToSave.getAbsolutePath();
                    MRGSLog.d(TAG + "#exists failed, cause: " + errMsg);
                    return LoadingStatus.BROKEN_FILE;
                }

                if (_isCheckHasDisabled) {
                    MRGSLog.d(TAG + "#exists - checking hashes is disabled. Consider that file is correct.");
                    return LoadingStatus.OK;
                }

                // A HEAD request returns only headers, so the ETag can be compared without
                // fetching the body again.
                HttpURLConnection c = openConnection(address);
                c.setRequestMethod("HEAD");

                // Запрашиваем хэш файла
                MRGSLog.d(TAG + "#exists request hash by url: " + c.getURL());
                if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    if (checkFileHash(filenameToSave, expectedHash, extractHash(c))) {
                        MRGSLog.d(TAG + "#exists skip downloading cause, file is already downloaded and hashes are equals.");
                        return LoadingStatus.OK;
                    } else {
                        AdvertisingMetrics.localHashCheckingError(_campaignId);
                        MRGSLog.d(TAG + "#exists failed, cause: file is broken, hashes are not equals.");
                        return LoadingStatus.BROKEN_FILE;
                    }
                } else {
                    MRGSLog.d(TAG + "#exists failed, cause: http error - " + c.getResponseMessage());
                    return LoadingStatus.INVALID_REQUEST;
                }
            }
            catch (FileNotFoundException fnfe) {
                fnfe.printStackTrace();
                return LoadingStatus.STORAGE_ERROR;
            }
            catch (IOException e) {
                e.printStackTrace();
                return LoadingStatus.NO_CONNECTION;
            }
        }

        /**
         * Unlike exists, this uses the connection's default method, so the body is read.
         */
        protected LoadingStatus downloadFile(final String address, final File filenameToSave, final String savedHash, final boolean _isCheckHasDisabled) {
            try {
                MRGSLog.d(TAG + "#dowload - loading content from url: " + address + " at path " + filenameToSave.getAbsolutePath());
                HttpURLConnection c = openConnection(address);

                if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    String hashFromHeader = null;
                    // The ETag is read before the body so that the header and the saved bytes come
                    // from the same response.
                    if (!_isCheckHasDisabled) {
                        hashFromHeader = extractHash(c);
                    }

                    // Overwrites any existing file at this path, including one that exists() just
                    // rejected as broken.
                    extractFile(c, filenameToSave);
                    MRGSLog.d(TAG + " saved content from url: " + c.getURL() + " at path " + filenameToSave.getAbsolutePath());
                    // With the check enabled, the hash of the freshly written file decides the
                    // result.
                    if (_isCheckHasDisabled || checkFileHash(filenameToSave, savedHash, hashFromHeader)) {
                        MRGSLog.d(TAG + "#dowload success: file has been downloaded successfully.");
                        return LoadingStatus.OK;
                    } else {
                        AdvertisingMetrics.hashCheckingError(_campaignId);
                        MRGSLog.d(TAG + "#dowload failed, cause: hashes are not equals.");
                        return LoadingStatus.BROKEN_FILE;
                    }
                } else {
                    MRGSLog.d(TAG + " cannot download file cause: " + c.getResponseMessage());
                    return LoadingStatus.INVALID_REQUEST;
                }
            }
            catch (FileNotFoundException fnfe) {
                fnfe.printStackTrace();
                return LoadingStatus.STORAGE_ERROR;
            }
            catch (IOException e) {
                e.printStackTrace();
                return LoadingStatus.NO_CONNECTION;
            }
        }

        private String extractHash(HttpURLConnection c) {
            // Без ETag хеш не извлекается, тогда сверка идёт с сохранённым хешем
            final String etag = c.getHeaderField("ETag");
            if (MRGSStringUtils.isEmpty(etag)) {
                MRGSLog.d(TAG + " cannot extract hash cause ETag is null");
                return null;
            }

            MRGSLog.d(TAG + " ETag: " + etag);
            String expectedHash;

            // Значение etag может быть без кавычек или с кавычками с одной или обеих сторон,
            // кавычки обрезаем, а результат должен быть md5-хешем.
            final int etagLen = etag.length();
            // For example, a quoted 34-character ETag gives substring(1, 33), which is 32
            // characters. An ETag that is a single quote gives start 1 and end 0, so substring
            // throws and null is returned.
            final int etagStartIdx = etag.startsWith("\"") ? 1 : 0;
            final int etagEndIdx = etag.endsWith("\"") ? etagLen -1 : etagLen;
            try {
                expectedHash = etag.substring(etagStartIdx, etagEndIdx);
            } catch (IndexOutOfBoundsException ex) {
                MRGSLog.d(TAG + " hash substring failed: " + etag);
                return null;
            }

            if (MRGS.isMd5Hash(expectedHash)) {
                MRGSLog.d(TAG + " hash from ETag: " + expectedHash);
                return expectedHash;
            } else {
                MRGSLog.d(TAG + " ETag is broken: " + expectedHash);
                return null;
            }
        }

        /**
         * Parent folders are created first so that FileOutputStream can open a file in a campaign
         * folder that does not exist yet.
         */
        private void extractFile(HttpURLConnection c, final File filenameToSave) throws IOException {
            //noinspection ResultOfMethodCallIgnored
            filenameToSave.getParentFile().mkdirs(); // create folder that contains future file

            // Качаем файл
            final OutputStream output = new BufferedOutputStream(new FileOutputStream(filenameToSave));
            // The nested finally blocks close the output even when opening or copying the input
            // throws.
            try {
                final InputStream input = c.getInputStream();
                try {
                    MRGSStreamUtils.copy(input, output);
                    output.flush();
                } finally {
                    input.close();
                }
            } finally {
                output.close();
            }
        }

        private boolean checkFileHash(final File filenameToSave, final String savedHash, final String hashFromHeader) {
            final String localFileHash = MRGS.md5File(filenameToSave.getAbsolutePath());
            // The server's ETag hash takes precedence over the job's hash. If both are null,
            // equals(null) is false and the file counts as broken.
            final String checkWith = MRGSStringUtils.isNotEmpty(hashFromHeader) ? hashFromHeader : savedHash;
            return localFileHash.equals(checkWith);
        }

        @Override
        protected void onPostExecute(LoadingStatus status) {
            // onPostExecute runs on the main thread, so delegates may touch the UI.
            if (_delegate != null) {
                if (status == LoadingStatus.OK) {
                    _delegate.onContentLoaded(_campaignId);
                } else {
                    _delegate.onContentLoadingFailed(_campaignId, status);
                }
            }
        }
    }

    /**
     * Unpacking starts only after every job has loaded with OK. Each archive is unpacked into the
     * folder that holds it.
     */
    public static class ZipLoadingTask extends LoadingTask {
        public ZipLoadingTask(String campaignId, List data, FileLoadingDelegate delegate) {
            super(campaignId, data, delegate);
        }

        @Override
        protected LoadingStatus doInBackground(Void... params) {
            LoadingStatus status = super.doInBackground(params);
            if (status != LoadingStatus.OK) {
                return status;
            }
            boolean result = true;
            for (Object o : _data) {
                Job job = (Job) o;
                if (job.data.getName().endsWith(".zip")) {
                    // Because &= evaluates its right side, every archive is still unpacked after
                    // an earlier one fails. Any single failure turns the result into BROKEN_FILE.
                    result &= ZipExtractor.unpackZip(job.data.getParentFile().getAbsolutePath(), job.data);
                }
            }
            if (result) {
                return LoadingStatus.OK;
            } else {
                AdvertisingMetrics.zipExtractError(_campaignId);
                return LoadingStatus.BROKEN_FILE;
            }
        }
    }
}
