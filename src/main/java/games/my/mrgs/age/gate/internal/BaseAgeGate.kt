/*
 * Fetches the user's age range in the background and reports either the response or a mapped error
 * to a callback on the main thread. requestAgeRange launches a coroutine that can first wait for a
 * compliance check, then tries a sandbox content-provider query and falls back to the subclass's
 * own request, all under one timeout. On success it updates the legal status, logs an event and
 * stores the response through AgeGateProvider. On failure it turns the exception into an
 * MRGSError, which the latest compliance info may replace with a SKIPPED error. setUp must have
 * run before a request in BEFORE mode.
 */
package games.my.mrgs.age.gate.internal

import android.content.ContentResolver
import android.content.Context
import android.util.Log

import games.my.mrgs.MRGS
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSPlatform
import games.my.mrgs.age.gate.MRGSAgeGate
import games.my.mrgs.age.gate.MRGSAgeGateConfig
import games.my.mrgs.age.gate.MRGSAgeGateErrors
import games.my.mrgs.age.gate.MRGSAgeGateRemoteConfigBehavior
import games.my.mrgs.age.gate.MRGSAgeRangeResponse
import games.my.mrgs.age.gate.MRGSAgeRangeResponseErrors
import games.my.mrgs.age.gate.internal.exceptions.AgeRangeApiException
import games.my.mrgs.age.gate.internal.exceptions.ApiException
import games.my.mrgs.age.gate.internal.exceptions.MRGSAgeGateException
import games.my.mrgs.gdpr.MRGSGDPR
import games.my.mrgs.gdpr.internal.ComplianceInfo
import games.my.mrgs.gdpr.internal.GDPR
import games.my.mrgs.internal.utils.requireNotEmpty
import games.my.mrgs.internal.utils.unwrapCancellationException
import games.my.mrgs.utils.optional.BiConsumer
import games.my.mrgs.utils.optional.Consumer

import java.util.concurrent.TimeUnit

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

abstract class BaseAgeGate : MRGSAgeGate() {
    protected abstract val name: String
    protected abstract val domain: String
    protected abstract val platformSandbox: MRGSPlatform

    /**
     * The scope is lazy because it reads the abstract name, which a subclass may not have set yet
     * while the base constructor runs. SupervisorJob keeps one failed request from cancelling
     * other running requests.
     */
    private val scope: CoroutineScope by lazy {
        CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName(name))
    }


    /**
     * The config is read from AgeGateProvider on every access, so changes to it apply to the next
     * request.
     */
    override val config: MRGSAgeGateConfig
        get() = AgeGateProvider.getConfig()

    override fun setUp(context: Context, projectId: String, projectSecret: String) {
        // The application context is preferred so that a passed Activity is not kept. The passed
        // context is used only when applicationContext is null.
        val appContext = context.applicationContext ?: context
        requireNotEmpty(projectId) { "projectId cannot be null or empty" }
        requireNotEmpty(projectSecret) { "projectSecret cannot be null or empty" }
        AgeGateProvider.setUp(appContext, projectId, projectSecret)
    }

    /**
     * The callback is invoked exactly once, on Dispatchers.Main: with (response, null) on success,
     * or with (null, error) on failure.
     */
    override fun requestAgeRange(context: Context, callback: BiConsumer<MRGSAgeRangeResponse?, MRGSError?>) {
        Log.d("MRGService", "[$name] #requestAgeRange")

        scope.launch {
            val error: MRGSError = try {
                AgeGateProvider.logEvent(context, Event.Requested())

                // Only BEFORE mode waits for a fresh compliance check. Any other mode reads the
                // cached compliance info.
                val requestInternal = config.requestAgeRangeBehavior == MRGSAgeGateRemoteConfigBehavior.BEFORE
                val complianceInfo = requestComplianceInfo(context, requestInternal)
                // A null compliance info never skips the request.
                complianceInfo?.let {
                    if (complianceInfo.skipAgeGate) {
                        throw MRGSAgeGateException(
                            MRGSAgeGateErrors.SKIPPED.code,
                            "requestAgeRange was skipped by compliance info"
                        )
                    }
                }

                // For example, 15 seconds becomes 15000 ms. Zero or a negative value becomes
                // Long.MAX_VALUE, which in effect means no timeout.
                val timeoutMillis = if (config.requestAgeRangeTimeoutSeconds > 0) {
                    TimeUnit.SECONDS.toMillis(config.requestAgeRangeTimeoutSeconds.toLong())
                } else {
                    Long.MAX_VALUE // default timeout
                }
                val response = requestAgeRangeWithTimeout(context, timeoutMillis)
                Log.d("MRGService", "[$name]#requestAgeRange response: $response")

                // The legal status, the event and the stored response are all updated before the
                // callback runs, so the caller already sees the new state.
                MRGS.setAgeGateLegalStatus(response.getAgeLegalStatus())
                AgeGateProvider.logEvent(context, toEventBy(response.userLegalStatus))
                AgeGateProvider.rememberLastResponse(context, response)

                withContext(Dispatchers.Main) {
                    callback.accept(response, null)
                }
                // Returning here skips the error delivery after the catch block, which runs only
                // on failure.
                return@launch
            } catch (throwable: Throwable) {
                Log.d("MRGService", "[$name]#requestAgeRange failed: ${throwable.message}", throwable)
                // TimeoutCancellationException is a CancellationException, yet it is caught here
                // because the catch takes every Throwable.
                when (throwable) {
                    is AgeRangeApiException -> {
                        with(throwable) {
                            // An age-range API error keeps its own code under the subclass domain.
                            val errorText = "[AgeRangeApiException] ${throwable.message ?: "unknown error"}"
                            AgeGateProvider.logEvent(context, Event.Error(domain, code, errorText))
                            MRGSError(domain, code, errorText)
                        }
                    }

                    is ApiException -> {
                        with(throwable) {
                            val errorText = "[ApiException] $code, ${throwable.message ?: "unknown error"}"
                            AgeGateProvider.logEvent(context, Event.Error(domain, code, errorText))
                            // The real code goes into the logged event and the text, but the
                            // caller receives the UNKNOWN code.
                            MRGSError(domain, MRGSAgeRangeResponseErrors.UNKNOWN.code, errorText)
                        }
                    }

                    is MRGSAgeGateException -> {
                        with(throwable) {
                            AgeGateProvider.logEvent(context, Event.Error(MRGSError.MRGS_DOMAIN, code, message ?: "unknown error"))
                            MRGSError(code, message ?: "unknown error")
                        }
                    }

                    is TimeoutCancellationException -> {
                        with (MRGSAgeGateErrors.TIMEOUT_ERROR) {
                            // The exception's message is used if present, otherwise the enum's
                            // default message.
                            val message = throwable.message ?: this.message
                            AgeGateProvider.logEvent(context, Event.Error(MRGSError.MRGS_DOMAIN, code, message))
                            MRGSError(code, message)
                        }
                    }

                    else -> {
                        // The cancellation wrapper is unwrapped so that the message comes from the
                        // underlying cause.
                        val errorText = "[Other] ${throwable.unwrapCancellationException().message ?: "unknown error"}"
                        AgeGateProvider.logEvent(context, Event.Error(domain, MRGSAgeRangeResponseErrors.UNKNOWN.code, errorText))
                        MRGSError(domain, MRGSAgeRangeResponseErrors.UNKNOWN.code, errorText)
                    }
                }
            }

            // After any failure, the cached compliance info is read, whatever the request mode.
            // This call is outside the try, so it is not mapped into an MRGSError.
            val complianceInfo = requestComplianceInfo(context, internal = false)

            // check complianceInfo.skipAgeGateErrors
            withContext(Dispatchers.Main) {
                // Suppression applies only to errors outside MRGS_DOMAIN. For example, an
                // AgeRangeApiException in the subclass domain reaches the caller as SKIPPED, with
                // its original code and text in the message.
                if (complianceInfo?.skipAgeGateErrors == true && error.domain != MRGSError.MRGS_DOMAIN) {
                    callback.accept(
                        null,
                        MRGSError(
                            MRGSAgeGateErrors.SKIPPED.code,
                            "requestAgeRange error was suppressed by compliance info. original_code: ${error.errorCode}, original_message: ${error.errorText}"
                        )
                    )
                } else {
                    callback.accept(null, error)
                }
            }

        }

    }

    /**
     * This is called only when the sandbox query returns null, and it runs inside the request
     * timeout.
     */
    protected abstract suspend fun requestAgeRange(context: Context): MRGSAgeRangeResponse

    // if internal is true then returns response from #checkCompliance, otherwise from #getLatestComplianceInfo
    private suspend fun requestComplianceInfo(context: Context, internal: Boolean): ComplianceInfo? {
        // The cast requires the GDPR singleton to be the internal GDPR implementation.
        val gdpr = MRGSGDPR.getInstance() as GDPR
        if (internal) {
            val projectId = AgeGateProvider.getProjectId()
            if (projectId.isNullOrEmpty()) {
                throw MRGSAgeGateException(
                    MRGSAgeGateErrors.INVALID_PARAMS.code,
                    "Invalid condition: MRGSAgeGateConfig#remoteConfig is BEFORE, but MRGSAgeGate#setUp has never been called."
                )
            }

            // This suspends until checkCompliance calls back. It runs before
            // requestAgeRangeWithTimeout, so the configured timeout does not cover it.
            return suspendCoroutine { cont ->
                @Suppress("RedundantSamConstructor")
                gdpr.checkCompliance(context, projectId, Consumer { complianceInfo ->
                    cont.resume(complianceInfo)
                })
            }
        } else {
            return gdpr.getLatestComplianceInfo(context)
        }
    }

    private suspend fun requestAgeRangeWithTimeout(context: Context, timeoutMillis: Long): MRGSAgeRangeResponse {
        // On expiry, withTimeout throws TimeoutCancellationException, which requestAgeRange maps
        // to TIMEOUT_ERROR. The sandbox result wins whenever it is non-null.
        return withTimeout(timeoutMillis) {
            requestAgeRangeSandbox(context)
                ?: requestAgeRange(context)
        }
    }

    private suspend fun requestAgeRangeSandbox(context: Context): MRGSAgeRangeResponse? {
        return withContext(Dispatchers.IO) {
            try {
                val sandboxName = platformSandbox.toSandboxName()
                queryAgeRageOrException(context, platformSandbox) {
                    scheme(ContentResolver.SCHEME_CONTENT)
                    authority("mrgs_app_age_gate_sandbox")
                    path("getUserAgeData")
                    appendQueryParameter("platform", sandboxName)
                }
            } catch (e: Exception) {
                // API errors are rethrown with a [SandboxMode] prefix. On SAMSUNG, any code other
                // than the two Play Store statuses becomes an ApiException, so the caller sees
                // UNKNOWN. Timeouts propagate unchanged.
                when (e) {
                    is AgeRangeApiException -> {
                        if (platformSandbox == MRGSPlatform.SAMSUNG) {
                            if (!(e.code == ResponseStatus.PLAY_STORE_VERSION_OUTDATED.code ||
                                        e.code == ResponseStatus.PLAY_STORE_NOT_FOUND.code)
                            ) {
                                throw ApiException(e.code, "[SandboxMode] ${e.message}")
                            }
                        }
                        throw AgeRangeApiException(e.code, "[SandboxMode] ${e.message}")
                    }
                    is TimeoutCancellationException -> {
                        throw e
                    }
                }
                // Any other exception yields null, which makes requestAgeRangeWithTimeout fall
                // back to the subclass's requestAgeRange.
                null
            }
        }
    }
}
