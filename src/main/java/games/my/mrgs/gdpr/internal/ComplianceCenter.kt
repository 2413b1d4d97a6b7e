/*
 * Keeps a project's GDPR compliance info in memory, falls back to values stored by VersionHandler,
 * and records which agreement version, publisher and advertising consent the user accepted. update
 * fetches the info once; a mutex makes concurrent calls share one request. If the request fails, a
 * polling loop retries every 30 seconds. onUpdated handles every successful fetch: it stores the
 * info, stops polling, caches newer versions, may auto-accept, seeds server time and drains
 * waiting callbacks on the main thread.
 */
package games.my.mrgs.gdpr.internal

import android.content.Context
import android.util.Log
import games.my.mrgs.MRGService
import games.my.mrgs.gdpr.MRGSGDPRAcceptedAgreement
import games.my.mrgs.gdpr.MRGSGDPRAgreement
import games.my.mrgs.gdpr.internal.statistics.EventManager
import games.my.mrgs.internal.MRGSIDCache
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.ServerTimeManager
import games.my.mrgs.internal.api.HostSwapInterceptor
import games.my.mrgs.internal.api.RestClient
import games.my.mrgs.internal.api.RetryRequestInterceptorV2
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Holds one in-memory compliance snapshot shared by callers, the fetch coroutine and the polling
 * coroutine, all launched on this instance's own scope.
 */
internal class ComplianceCenter(
    private val versionHandler: VersionHandler,
    private val eventManager: EventManager
) {

    /**
     * Volatile so that reads outside the mutex see the value written by onUpdated on any
     * dispatcher. It stays null until the first successful fetch, and after that the getters
     * prefer it over VersionHandler.
     */
    @Volatile
    var complianceInfo: ComplianceInfo? = null
        private set

    /**
     * Null when no polling runs. startUpdatePolling replaces it under synchronized(this), and
     * onUpdated clears it.
     */
    private var updatePollingJob: Job? = null
    /**
     * Serializes fetches in update, so callers that arrive while a request is in flight wait and
     * then re-check complianceInfo instead of sending a second request.
     */
    private val lock = Mutex()
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope or the other
     * fetches.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + CoroutineName("MRGSGDPR")
    )

    /**
     * Armed only by a first-ever acceptance of version 1. onUpdated consumes it once to accept the
     * server's agreement version automatically.
     */
    private val isAutoAcceptEnabled = AtomicBoolean(false)

    /**
     * Built once per instance. The host comes from MRGService, whose instance must be an
     * MRGServiceImpl when this class is constructed, or the cast throws.
     */
    private val api = Api(
        (MRGService.getInstance() as MRGServiceImpl).host,
        RestClient.Builder()
            .connectTimeout(30_000L, TimeUnit.MILLISECONDS)
            .readTimeout(30_000L, TimeUnit.MILLISECONDS)
            .addInterceptor(RetryRequestInterceptorV2())
            .addInterceptor(HostSwapInterceptor())
            .build()
    )

    /**
     * Prefers info fetched in this session, then the info last cached by VersionHandler. It
     * returns null when neither exists.
     */
    fun getLatestComplianceInfo(context: Context): ComplianceInfo? {
        return complianceInfo ?: versionHandler.getLatestCompliance(context)
    }

    fun getAgreementVersion(context: Context): Int {
        return complianceInfo?.agreementVersion ?: versionHandler.getAgreementVersion(context)
    }

    fun getAgreementTime(context: Context): Long {
        return complianceInfo?.agreementTime ?: versionHandler.getAgreementTime(context)
    }

    /**
     * With no info, it wraps an empty JSONObject so that callers always receive an Agreement.
     */
    fun getAgreement(context: Context): MRGSGDPRAgreement {
        return Agreement(getLatestComplianceInfo(context) ?: ComplianceInfo(JSONObject()))
    }

    /**
     * Compares the server or cached version with the stored one. For example, agreed 2 and version
     * 3 gives true, and agreed -1 (never accepted) with version 1 also gives true.
     */
    fun hasNewAgreementVersion(context: Context): Boolean {
        val agreedVersion = this.getAgreedVersion(context)
        val agreementVersion = this.getAgreementVersion(context)
        Log.w(
            "MRGSGDPR",
            "hasNewAgreementVersion - agreedVersion: $agreedVersion, agreementVersion: $agreementVersion"
        )
        return agreementVersion > agreedVersion
    }

    /**
     * True only if the user has accepted before, compliance info exists, publisherAgreementVersion
     * exceeds the agreed version, the publisher differs and the agreed version is not 1. For
     * example, agreed 2 with publisher "A" against version 3 with publisher "B" gives true, but
     * agreed 1 gives false.
     */
    fun hasNewPublisher(context: Context): Boolean {
        if (!hasAgreementAcceptedAtLeastOnce(context)) {
            Log.d("MRGSGDPR", "#hasNewPublisher return false, cause: user has never accepted agreements")
            return false
        }
        val currentCompliance = getLatestComplianceInfo(context) ?: run {
            Log.d("MRGSGDPR", "#hasNewPublisher return false, cause: compliance is null.")
            return false
        }
        Log.d("MRGSGDPR", "#hasNewPublisher current compliance: $currentCompliance")
        val agreedVersion = getAgreedVersion(context)
        Log.d("MRGSGDPR", "#hasNewPublisher agreedVersion: $agreedVersion")
        val agreedPublisher = getAgreedPublisher(context)
        Log.d("MRGSGDPR", "#hasNewPublisher agreedPublisher: $agreedPublisher")
        // Use publisherAgreementVersion to check publisher
        val result = currentCompliance.publisherAgreementVersion > agreedVersion
                && (currentCompliance.publisher != agreedPublisher)
                && agreedVersion != 1
        Log.d("MRGSGDPR", "#hasNewPublisher return: $result")
        return result
    }

    fun getAgreedVersion(context: Context): Int {
        return versionHandler.getAgreedVersion(context)
    }

    fun getAgreedPublisher(context: Context): String? {
        return versionHandler.getAgreedPublisher(context)
    }

    fun getAcceptedAgreement(context: Context): MRGSGDPRAcceptedAgreement? {
        val agreedVersion = getAgreedVersion(context)
        // -1 marks that nothing was ever accepted, so no snapshot is built.
        return if (agreedVersion == -1) {
            null
        } else {
            val acceptTime = getAgreementTime(context)
            val advertisingAccepted = isAdvertisingAccepted(context)
            val agreedPublisher = getAgreedPublisher(context)
            // Takes the cached GDPR hash, with generateGDRPHash as the fallback.
            val id = MRGSIDCache.getGDPRHash()
                .orElse(MRGSIDCache.generateGDRPHash())
            AcceptedAgreement(agreedVersion, acceptTime, advertisingAccepted, agreedPublisher, id)
        }
    }

    fun isAdvertisingAccepted(context: Context): Boolean {
        return versionHandler.isAdvertisingAccepted(context)
    }

    fun hasAgreementAcceptedAtLeastOnce(context: Context): Boolean {
        // Only versions of 1 and above count as accepted, so -1 and 0 do not.
        return getAgreedVersion(context) >= 1
    }

    fun setAgreedVersion(
        context: Context,
        version: Int,
        publisher: String?,
        advertisingAccepted: Boolean?
    ) {
        // Read before the write below, because getAcceptedAgreement reflects the stored values.
        val previousAcceptedAgreement = getAcceptedAgreement(context)
        Log.d("MRGSGDPR", "#setAgreedVersion previous accepted agreement: $previousAcceptedAgreement")
        // Arms the auto-accept only when no acceptance exists yet. A later acceptance cannot
        // re-arm it, because the previous agreement is then non-null.
        if (previousAcceptedAgreement == null && version == 1) {
            isAutoAcceptEnabled.set(true)
        }
        versionHandler.setAgreedVersion(context, version, publisher, advertisingAccepted)
        Log.d("MRGSGDPR", "#setAgreedVersion new accepted agreement: ${getAcceptedAgreement(context)}")
    }

    fun acceptCurrentAgreement(context: Context, projectId: String, advertisingAccepted: Boolean) {
        // Check if agreement already accepted
        if (!hasNewAgreementVersion(context)) {
            Log.d("MRGSGDPR", "#acceptCurrentAgreement skipped, cause agreement already accepted")
            return
        }
        // This is the newer version that hasNewAgreementVersion just confirmed.
        val version = getAgreementVersion(context)
        val compliance = getLatestComplianceInfo(context)
        val publisher = compliance?.publisher
        // Falls back to the device locale's country when there is no compliance info or it has no
        // country.
        val country = compliance?.country ?: Locale.getDefault().country
        // The acceptance is stored before the event is sent, so the event reports a version
        // already persisted.
        setAgreedVersion(context, version, publisher, advertisingAccepted)
        eventManager.sendAcceptAgreementEvent(projectId, version, country, advertisingAccepted)
    }

    fun reset(context: Context) {
        versionHandler.reset(context)
    }

    fun update(
        context: Context,
        projectId: String,
        callback: ((ComplianceInfo?, Exception?) -> Unit)? = null
    ) {
        // Fast path without the lock: if info is already present, the callback runs on Main and is
        // never added to listeners.
        scope.launch {
            if (this@ComplianceCenter.complianceInfo != null) {
                withContext(Dispatchers.Main) {
                    callback?.invoke(this@ComplianceCenter.complianceInfo, null)
                }
                return@launch
            }
            // Add listeners to notify.
            callback?.let { synchronized(listeners) { listeners.add(it) } }
            lock.withLock {
                // Another caller fetched while this one waited. Its onUpdated drained the
                // listeners it saw, and this drains any added since.
                if (this@ComplianceCenter.complianceInfo != null) {
                    withContext(Dispatchers.Main) {
                        synchronized(listeners) {
                            listeners.forEach {
                                it.invoke(this@ComplianceCenter.complianceInfo, null)
                            }
                            listeners.clear()
                        }
                    }
                    return@launch
                }
                // A lambda, so each polling attempt re-reads the hash and picks up one created
                // later.
                val gdprHash = { MRGSIDCache.getGDPRHash().orElse(null) }
                try {
                    val complianceInfo =
                        api.complianceInfo(projectId, gdprHash())
                    onUpdated(context, projectId, complianceInfo)
                } catch (e: Exception) {
                    Log.e("MRGSGDPR", "#update failed, cause: ${e.message}", e)
                    // Polling starts before the error is reported. Listeners then receive (null,
                    // e) and are removed, so they are not called again when polling later
                    // succeeds.
                    startUpdatePolling(context, projectId, gdprHash)
                    withContext(Dispatchers.Main) {
                        synchronized(listeners) {
                            listeners.forEach {
                                it.invoke(null, e)
                            }
                            listeners.clear()
                        }
                    }
                }
            }
        }
    }

    /**
     * Double-checked: first without a lock, then under synchronized(this), so only one polling job
     * is started while the previous one is active.
     */
    private fun startUpdatePolling(
        context: Context,
        projectId: String,
        gdprHash: () -> String?
    ) {
        val job = updatePollingJob
        if (complianceInfo == null && (job == null || !job.isActive)) {
            synchronized(this) {
                val job2 = updatePollingJob
                if (complianceInfo == null && (job2 == null || !job2.isActive)) {
                    updatePollingJob = scope.launch(Dispatchers.IO) {
                        Log.d("MRGSGDPR", "#start compliance polling")
                        // The loop ends once onUpdated sets complianceInfo. Failed attempts wait
                        // 30 seconds before retrying.
                        while (this@ComplianceCenter.complianceInfo == null) {
                            try {
                                val complianceInfo =
                                    api.complianceInfo(projectId, gdprHash(), true)
                                // Skips onUpdated if this job was cancelled while the request ran.
                                if (isActive) {
                                    onUpdated(context, projectId, complianceInfo)
                                }
                            } catch (e: Exception) {
                                // Retry after a delay.
                                delay(30_000L)
                            }
                        }
                    }
                }
            }
        }
    }

    suspend fun onUpdated(
        context: Context,
        projectId: String,
        complianceInfo: ComplianceInfo
    ) {
        // Read before the assignment below, because getAgreementVersion prefers the in-memory
        // value and would otherwise return the new version itself.
        val currentAgreementVersion = getAgreementVersion(context)
        this.complianceInfo = complianceInfo
        Log.d("MRGSGDPR", "#onUpdated received a new compliance: ${this.complianceInfo}")
        // Cancel polling job if active.
        val pollingJob = updatePollingJob
        // When onUpdated runs inside the polling job, it leaves that job alone. Cancelling the
        // current coroutine would make the later withContext throw CancellationException.
        if (pollingJob != currentCoroutineContext()[Job]) pollingJob?.cancel()
        updatePollingJob = null
        // Cache a new compliance or ignore it if it is older.
        val targetAgreementVersion = complianceInfo.agreementVersion
        // An older server version does not overwrite the cache. For example, cached 3 with new 2
        // is ignored, while new 3 is stored.
        if (targetAgreementVersion >= currentAgreementVersion) {
            Log.d("MRGSGDPR", "Cached a new agreement")
            versionHandler.setAgreementVersion(context, complianceInfo)
        }
        // Fires once: the flag is cleared before setAgreedVersion, which cannot re-arm it. It
        // reuses the stored advertising consent.
        if (isAutoAcceptEnabled.get() && hasAgreementAcceptedAtLeastOnce(context)) {
            isAutoAcceptEnabled.set(false)
            Log.d("MRGSGDPR", "First run, auto accept new version: $complianceInfo")
            val publisher = complianceInfo.publisher
            val country = complianceInfo.country
            val agreementVersion = complianceInfo.agreementVersion
            val advertisingAccepted = isAdvertisingAccepted(context)
            setAgreedVersion(context, agreementVersion, publisher, advertisingAccepted)
            eventManager.sendAcceptAgreementEvent(
                projectId,
                agreementVersion,
                country,
                advertisingAccepted
            )
        }
        // Update ServerTimeManager
        val serverTimeManager = ServerTimeManager.getInstance(context)
        // Seeds server time only when ServerTimeManager has none (0 or less) and the payload
        // carries a positive value.
        if (serverTimeManager.getServerTime() <= 0 && complianceInfo.serverTimeUnix > 0) {
            serverTimeManager.setServerTime(complianceInfo.serverTimeUnix)
        }
        // Callbacks run on the main thread while the list lock is held, and the list is cleared so
        // that each registered callback fires at most once.
        withContext(Dispatchers.Main) {
            synchronized(listeners) {
                listeners.forEach {
                    it.invoke(this@ComplianceCenter.complianceInfo, null)
                }
                listeners.clear()
            }
        }
    }

    /**
     * Callbacks waiting for the current fetch. Every read and write is synchronized on this list,
     * because update, the failure path and onUpdated touch it from different threads.
     */
    internal val listeners = mutableListOf<(complianceInfo: ComplianceInfo?, e: Exception?) -> Unit>()
}
