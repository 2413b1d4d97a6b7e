/*
 * Keeps purchase-tracking state on disk under cacheDir in two forms: a plain-text file of
 * validated receipt IDs, one per line, and a directory with one MRGS.encode'd JSON file per unsent
 * receipt, named by its id. prepare() loads the validated IDs into memory. Every other operation
 * waits on prepareJob before touching state, so none of them makes progress until prepare() has
 * run. All file and set access runs on Dispatchers.IO under a single mutex, which serializes
 * concurrent callers.
 */
package games.my.mrgs.internal.payautotracker.google

import games.my.mrgs.MRGS
import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.payautotracker.Receipt
import games.my.mrgs.internal.payautotracker.Storage
import games.my.mrgs.utils.MRGSFileManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

internal class GoogleStorage(
    private val cacheDir: File,
    private val encryptionKey: ByteArray
) : Storage {

    private val mutex = Mutex()
    // Completed once prepare() has run; other operations wait for it.
    private val prepareJob = Job()

    /**
     * In-memory copy of the validated file's lines; after prepare() the file is rewritten from
     * this set, so the set is the source of truth.
     */
    private val validatedReceiptsIds = mutableSetOf<String>()

    private fun validatedFile() = File(cacheDir, "validated.dat")
    private fun unsentDir() = File(cacheDir, "unsent")

    override suspend fun prepare() = withContext(Dispatchers.IO) {
        try {
            mutex.withLock {
                // Both directories are created even when no validated file exists, so later writes
                // into unsentDir() have a parent directory.
                cacheDir.mkdirs()
                unsentDir().mkdirs()

                val validatedBytes = MRGSFileManager.readFile(validatedFile())
                // A missing or empty file leaves the set empty; this early return still releases
                // the lock and runs the finally block.
                if (validatedBytes == null || validatedBytes.isEmpty())
                    return@withContext
                String(validatedBytes, Charsets.UTF_8)
                    .lineSequence()
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .forEach {
                        validatedReceiptsIds.add(it)
                    }
            }
        }
        finally {
            // Completed in finally so callers blocked in join() resume even if loading throws; a
            // failed load just leaves the set empty.
            prepareJob.complete()
        }
    }

    override suspend fun readValidatedReceiptIds(): Set<String> {
        return withContext(Dispatchers.IO) {
            prepareJob.join()

            mutex.withLock {
                // Returns a copy, so callers neither see later additions nor hold the guarded set.
                validatedReceiptsIds.toSet()
            }
        }
    }

    override suspend fun addValidatedReceiptIds(ids: Set<String>) {
        withContext(Dispatchers.IO) {
            // Empty input returns before joining prepareJob, so such calls never wait for
            // prepare().
            if (ids.isEmpty())
                return@withContext

            prepareJob.join()

            mutex.withLock {
                // addAll is true only if at least one ID was new. With {"a","b"} stored, adding
                // {"b","c"} rewrites the file as "a\nb\nc", while adding {"a"} writes nothing.
                val delta = validatedReceiptsIds.addAll(ids)
                if (delta) {
                    val data = validatedReceiptsIds.joinToString("\n").toByteArray(Charsets.UTF_8)
                    MRGSFileManager.writeFile(data, validatedFile())
                }
            }
        }
    }

    override suspend fun readUnsentReceipts(): List<Receipt> {
        return withContext(Dispatchers.IO) {
            prepareJob.join()

            mutex.withLock {
                val result = mutableListOf<Receipt>()
                unsentDir().listFiles()
                    ?.forEach { file ->
                        if (!file.isFile)
                            return@forEach

                        // Each file gets its own try, so one bad file does not stop the others
                        // from loading.
                        try {
                            val encrypted = MRGSFileManager.readFile(file)
                            if (encrypted == null || encrypted.isEmpty())
                                return@forEach
                            val raw = MRGS.decode(encrypted, encryptionKey)
                            // Empty files and empty decode results are skipped but left on disk,
                            // unlike files that throw, which are deleted below.
                            if (raw == null || raw.isEmpty())
                                return@forEach

                            val json = JSONObject(String(raw, Charsets.UTF_8))
                            val receipt = GoogleReceipt(json)
                            result.add(receipt)
                        }
                        catch (e: Exception) {
                            MRGSLog.error("MRGSPurchaseTracker[GoogleStorage] couldn't restore unsent receipt from ${file.name}, cause: ", e)
                            MRGSFileManager.deleteFileSilently(file)
                        }
                    }

                result
            }
        }
    }

    override suspend fun writeUnsentReceipts(receipts: List<Receipt>) {
        withContext(Dispatchers.IO) {
            if (receipts.isEmpty())
                return@withContext

            prepareJob.join()

            mutex.withLock {
                receipts.forEach { receipt ->
                    try {
                        // The file name is the receipt id. Writing a receipt whose id already
                        // exists replaces its file, and removeUnsentReceipts can find the file by
                        // id alone.
                        val file = File(unsentDir(), receipt.id)
                        val raw = receipt.toJson().toString().toByteArray(Charsets.UTF_8)
                        val encrypted = MRGS.encode(raw, encryptionKey)
                        MRGSFileManager.writeFile(encrypted, file)
                    }
                    catch (e: Exception) {
                        MRGSLog.error("MRGSPurchaseTracker[GoogleStorage] couldn't save unsent receipt ${receipt.id}, cause: ", e)
                    }
                }
            }
        }
    }

    override suspend fun removeUnsentReceipts(receipts: List<Receipt>) {
        withContext(Dispatchers.IO) {
            if (receipts.isEmpty())
                return@withContext

            prepareJob.join()

            mutex.withLock {
                receipts.forEach { receipt ->
                    val file = File(unsentDir(), receipt.id)
                    // Only the receipt id is used to locate the file; no other receipt fields are
                    // consulted.
                    MRGSFileManager.deleteFileSilently(file)
                }
            }
        }
    }
}
