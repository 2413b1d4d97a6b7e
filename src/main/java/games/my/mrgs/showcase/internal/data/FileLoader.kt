/*
 * FileLoader downloads the files for one campaign on a background thread and reports the outcome
 * through a callback. A caller builds Job entries (URL, target file, optional expected hash), gets
 * a LoadingTask from loadFile and runs it. The task takes the jobs in order, keeps any file
 * already on disk whose MD5 still matches, downloads the rest and stops at the first status that
 * is not OK. The hash that is checked is the response ETag when it looks like an MD5, otherwise
 * the job's hash. The progress fields are volatile so another thread can read them during the run.
 */
package games.my.mrgs.showcase.internal.data

import android.os.AsyncTask
import games.my.mrgs.MRGS
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGService
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.showcase.internal.metrics.AdsMetrics
import games.my.mrgs.showcase.internal.utils.LinkUtils
import games.my.mrgs.utils.MRGSFileManager
import games.my.mrgs.utils.MRGSStreamUtils
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory

abstract class FileLoader {
    /**
     * Called from onPostExecute or onCancelled with the task's campaign id.
     */
    interface OnLoadingCallback {
        fun onContentLoaded(campaignId: String)
        fun onContentLoadingCanceled(campaignId: String)
        fun onContentLoadingFailed(campaignId: String, status: LoadingStatus)
    }

    /**
     * hash may be null; then only an MD5-shaped ETag can verify the file.
     */
    internal class Job constructor(
        val url: String,
        val file: File,
        val hash: String?
    )

    internal class LoadingTask constructor(
        private val campaignId: String,
        private val jobs: List<Job>,
        private val callback: OnLoadingCallback,
        private val sslSocketFactory: SSLSocketFactory? = null,
    ) : AsyncTask<Unit, Unit, LoadingStatus>() {
        /**
         * Stays -1 until the first download starts; extractFile resets it for each file, so it
         * covers the current job only, not the whole list.
         */
        @Volatile
        var contentLength: Long = -1
            private set

        /**
         * Reset to 0 at the start of each download and increased by every chunk written to disk.
         */
        @Volatile
        var contentLoadedLength: Long = -1
            private set

        /**
         * Index of the job being checked or downloaded; with jobSize, jobIndex 1 and jobSize 3
         * mean the second of three files.
         */
        @Volatile
        var jobIndex: Int = -1
            private set

        val jobSize = jobs.size

        /**
         * Shared between extractHash and both hash checks; it is overwritten for every connection,
         * so it must be read after extractHash for the same job.
         */
        private var eTag: String? = null

        /**
         * Example: with jobs A and B, if A is valid on disk it is skipped, and if B then fails
         * with NO_CONNECTION that status is returned at once; jobs after a failure are never
         * tried.
         */
        override fun doInBackground(vararg params: Unit?): LoadingStatus {
            for (i in jobs.indices) {
                jobIndex = i
                val job = jobs[i]

                if (!existsAndValid(job)) {
                    val result = downloadFile(job)
                    if (result != LoadingStatus.OK) {
                        return result
                    }
                }
            }
            return LoadingStatus.OK
        }

        /**
         * Returns true only when the file exists, a HEAD request answers 200, and the local MD5
         * matches the known hash or no hash is known; any I/O error counts as invalid, which sends
         * the job to downloadFile.
         */
        private fun existsAndValid(job: Job): Boolean {
            return try {
                if (!job.file.exists()) {
                    MRGSLog.d("$TAG advert is not exist for ${job.url} at path ${job.file.absolutePath}")
                    false
                } else {
                    val connection = openConnection(job.url)
                    with(connection) {
                        requestMethod = "HEAD"
                        MRGSLog.d("$TAG request hash by url: $url")

                        if (responseCode != HttpURLConnection.HTTP_OK) {
                            MRGSLog.d("$TAG couldn't request hash ${job.url}, cause: code - ${responseCode}, message - ${responseMessage}")
                            // with is inline, so this return leaves existsAndValid; the old file
                            // is kept, and the download writes over it because FileOutputStream
                            // truncates.
                            return false
                        }
                    }

                    extractHash(connection)
                    val localMd5 = MRGS.md5File(job.file.absolutePath)
                    // An MD5-shaped ETag wins over the job's own hash. If neither exists, the
                    // file is kept, as a download with no hash is.
                    val hash = eTag.takeUnless { it.isNullOrEmpty() } ?: job.hash
                    if (!hash.isNullOrEmpty() && localMd5 != hash) {
                        MRGSLog.d("$TAG advert file is broken cause: local hash file not equals")
                        AdsMetrics.localHashCheckingError(campaignId)
                        // The mismatched file is deleted before downloadFile writes a fresh copy.
                        MRGSFileManager.deleteFileSilently(job.file)
                        false
                    } else {
                        MRGSLog.d("$TAG skip download advert cause it's already downloaded and hash file equals")
                        true
                    }
                }
            } catch (e: FileNotFoundException) {
                MRGSLog.d("$TAG existsAndValid failed, cause: ${e.message}")
                false
            } catch (e: IOException) {
                MRGSLog.d("$TAG existsAndValid failed, cause: ${e.message}")
                false
            }
        }

        /**
         * Uses the connection's default GET; a non-200 reply returns INVALID_REQUEST before the
         * target file is touched.
         */
        private fun downloadFile(job: Job): LoadingStatus {
            MRGSLog.d("$TAG started loading file from ${job.url} at ${job.file.absolutePath}")

            try {
                val connection = openConnection(job.url)
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    MRGSLog.d("$TAG couldn't download ${job.url}, cause: code - ${connection.responseCode}, message - ${connection.responseMessage}")
                    return LoadingStatus.INVALID_REQUEST
                }

                extractHash(connection)
                extractFile(connection, job.file)

                val localMd5 = MRGS.md5File(job.file.absolutePath)
                val actualHash = eTag.takeUnless { it.isNullOrEmpty() } ?: job.hash
                // With no hash from the server or the job, there is nothing to check against.
                if (!actualHash.isNullOrEmpty() && localMd5 != actualHash) {
                    MRGSLog.d("$TAG advert file broken cause: hash file not equals")
                    AdsMetrics.hashCheckingError(campaignId)
                    MRGSFileManager.deleteFileSilently(job.file)
                    return LoadingStatus.BROKEN_FILE
                } else {
                    if (!actualHash.isNullOrEmpty()) {
                        // The verified hash goes into a sibling file named after the target plus
                        // .md5, so banner.png gets banner.png.md5.
                        val md5WithExtension = File(job.file.parent, "${job.file.name}.md5")
                        md5WithExtension.writeText(actualHash)
                    }
                }
                return LoadingStatus.OK
            } catch (e: FileNotFoundException) {
                MRGSLog.d("$TAG downloadFile failed, cause: ${e.message}")
                return LoadingStatus.STORAGE_ERROR
            } catch (e: IOException) {
                MRGSLog.d("$TAG downloadFile failed, cause: ${e.message}")
                // Cancellation also lands here, because extractFile throws IOException when the
                // task is cancelled, so the partial file is removed.
                MRGSFileManager.deleteFileSilently(job.file)
                return LoadingStatus.NO_CONNECTION
            }
        }

        /**
         * An href that LinkUtils.validateLink accepts is used as it is; any other href is appended
         * to the service host. The custom socket factory is set only on HTTPS connections. No
         * request is sent until the caller reads responseCode or the stream.
         */
        private fun openConnection(href: String): HttpURLConnection {
            val service = MRGService.getInstance() as MRGServiceImpl
            val url = if (LinkUtils.validateLink(href)) {
                URL(href)
            } else {
                URL("${service.host.mrgsHost}$href")
            }
            val connection = url.openConnection()
            if (sslSocketFactory != null && connection is HttpsURLConnection) {
                connection.sslSocketFactory = sslSocketFactory
            }

            return connection as HttpURLConnection
        }

        private fun extractHash(connection: HttpURLConnection) {
            // Strips the quotes that ETag values usually carry before the MD5 format check.
            val rawHash = connection.getHeaderField("ETag")?.removeSurrounding("\"")
            MRGSLog.d("$TAG ETag: $rawHash")
            // Cleared first so an ETag from the previous request cannot be used to check this
            // job's file.
            eTag = null

            if (rawHash.isNullOrEmpty()) {
                MRGSLog.d("$TAG couldn't extract hash cause ETag is null")
            } else {
                if (MRGS.isMd5Hash(rawHash)) {
                    eTag = rawHash
                } else {
                    MRGSLog.d("$TAG ETag is not an md5 and won't be used")
                }
            }
        }

        /**
         * Creates missing parent folders, then streams the body in 1024-byte chunks; cancellation
         * is checked once per chunk, so a cancelled task stops after at most one more read.
         */
        private fun extractFile(connection: HttpURLConnection, saveTo: File) {
            saveTo.parentFile?.mkdirs()
            contentLoadedLength = 0
            // Unknown length stays -1 when the header is missing or malformed
            contentLength =
                connection.getHeaderField("content-length")?.toLongOrNull() ?: -1

            val buffer = ByteArray(1024)
            var len: Int
            var inputStream: InputStream? = null
            var outputStream: FileOutputStream? = null
            try {
                inputStream = connection.inputStream
                outputStream = FileOutputStream(saveTo)
                while (inputStream.read(buffer).also { len = it } != -1) {
                    if (isCancelled) {
                        throw IOException("Task was canceled")
                    }

                    contentLoadedLength += len
                    outputStream.write(buffer, 0, len)
                }
                outputStream.flush()
            } finally {
                MRGSStreamUtils.closeSilently(outputStream)
                MRGSStreamUtils.closeSilently(inputStream)
            }
        }

        /**
         * The isCancelled branch reports a cancellation even though a result was produced.
         */
        override fun onPostExecute(result: LoadingStatus) {
            when {
                isCancelled -> {
                    callback.onContentLoadingCanceled(campaignId)
                }
                result == LoadingStatus.OK -> {
                    callback.onContentLoaded(campaignId)
                }
                else -> {
                    callback.onContentLoadingFailed(campaignId, result)
                }
            }
        }

        /**
         * AsyncTask calls this instead of onPostExecute after cancel, whatever the background work
         * returned.
         */
        override fun onCancelled(result: LoadingStatus?) {
            callback.onContentLoadingCanceled(campaignId)
        }
    }

    enum class LoadingStatus {
        OK,
        STORAGE_ERROR,
        NO_CONNECTION,
        INVALID_REQUEST,
        BROKEN_FILE
    }

    internal companion object {
        private val TAG = FileLoader::class.java.name

        @JvmStatic
        fun loadFile(campaignId: String, job: Job, callback: OnLoadingCallback): LoadingTask {
            return loadFile(campaignId, listOf(job), callback)
        }

        fun loadFile(
            campaignId: String,
            jobs: List<Job>,
            callback: OnLoadingCallback
        ): LoadingTask {
            return LoadingTask(campaignId, jobs, callback)
        }
    }
}
