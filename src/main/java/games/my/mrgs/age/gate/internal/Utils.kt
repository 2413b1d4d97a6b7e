/*
 * Queries an age-range content provider and turns its answer into the SDK's age-gate types.
 * queryAgeRageOrException builds the URI and calls queryAsync, which runs the provider query on a
 * shared single-thread scope. It then reads the first cursor row into an AgeRangeResponse,
 * adjusting some status and ID fields by platform, or throws AgeRangeApiException when the
 * provider reports an error. The remaining helpers map a legal status to an Event, build an
 * encoded JSON status string, and name a platform's sandbox.
 */
package games.my.mrgs.age.gate.internal

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.OperationCanceledException
import android.util.Base64
import android.util.Log

import games.my.mrgs.MRGS
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSPlatform
import games.my.mrgs.age.gate.MRGSAgeRangeLegalStatus
import games.my.mrgs.age.gate.MRGSAgeRangeResponse
import games.my.mrgs.age.gate.internal.exceptions.AgeRangeApiException
import games.my.mrgs.internal.MRGSDefine

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.isActive

import org.json.JSONObject

/**
 * Every queryAsync and callAsync request runs on this one executor thread, so provider requests
 * are serialized. SupervisorJob keeps one failed request from cancelling the scope for later ones.
 */
private val queryScope = CoroutineScope(Executors.newSingleThreadExecutor().asCoroutineDispatcher() + SupervisorJob())

/**
 * The caller's lambda fills in the URI. The query runs on queryScope, and only the first row is
 * read.
 */
internal suspend fun queryAgeRageOrException(
    context: Context,
    sdkPlatform: MRGSPlatform,
    uriBuilder: Uri.Builder.() -> Unit,
): AgeRangeResponse {
    val uriQuery = Uri.Builder().apply(uriBuilder).build()
    // A null cursor is turned into IllegalArgumentException instead of reaching the parsing code.
    val cursor = context.contentResolver.queryAsync(uriQuery) ?:
        throw IllegalArgumentException("Couldn't request age range, cause: cursor is null")
    // use closes the cursor whether the response is built or an exception is thrown.
    return cursor.use { cursor ->
        cursor.moveToFirst()
        val responseStatus = cursor.getString(cursor.getColumnIndex("responseStatus"))
        // This comparison ignores case, but the lookup in the error branch matches exactly.
        if (responseStatus.equals(ResponseStatus.NO_ERROR.msg, true)) {
            AgeRangeResponse {
                val userStatusIndex = cursor.getColumnIndex("userStatus")
                // A null column or any unlisted string gives EMPTY. SUPERVISED_APPROVAL_DENIED is
                // kept only on ANDROID and SAMSUNG. On other platforms it becomes
                // SUPERVISED_APPROVAL_PENDING, as CONSENT_NOT_GRANTED does everywhere.
                val userLegalStatus = (if (cursor.isNull(userStatusIndex)) null else cursor.getString(userStatusIndex))?.let {
                    when (it) {
                        "VERIFIED" -> MRGSAgeRangeLegalStatus.VERIFIED
                        "SUPERVISED" -> MRGSAgeRangeLegalStatus.SUPERVISED
                        "SUPERVISED_APPROVAL_PENDING" -> MRGSAgeRangeLegalStatus.SUPERVISED_APPROVAL_PENDING
                        "SUPERVISED_APPROVAL_DENIED" -> if (sdkPlatform == MRGSPlatform.ANDROID || sdkPlatform == MRGSPlatform.SAMSUNG) {
                            MRGSAgeRangeLegalStatus.SUPERVISED_APPROVAL_DENIED
                        } else {
                            MRGSAgeRangeLegalStatus.SUPERVISED_APPROVAL_PENDING
                        }
                        "CONSENT_NOT_GRANTED" -> MRGSAgeRangeLegalStatus.SUPERVISED_APPROVAL_PENDING
                        "UNKNOWN" -> MRGSAgeRangeLegalStatus.UNKNOWN
                        else -> MRGSAgeRangeLegalStatus.EMPTY
                    }
                } ?: MRGSAgeRangeLegalStatus.EMPTY
                this.userLegalStatus = userLegalStatus
                // userId is read only for AMAZON and installId only for ANDROID or SAMSUNG; on any
                // other platform this code sets neither.
                if (sdkPlatform == MRGSPlatform.AMAZON) {
                    val userId = cursor.getColumnIndex("userId")
                    this.userId = if (cursor.isNull(userId)) null else cursor.getString(userId)
                }
                if (sdkPlatform == MRGSPlatform.ANDROID || sdkPlatform == MRGSPlatform.SAMSUNG) {
                    val installId = cursor.getColumnIndex("installId")
                    this.installId = if (cursor.isNull(installId)) null else cursor.getString(installId)
                }
                val ageLower = cursor.getColumnIndex("ageLower")
                // The isNull check keeps a missing bound as null, since getInt would otherwise
                // give 0.
                this.ageLower = if (cursor.isNull(ageLower)) null else cursor.getInt(ageLower)
                val ageUpper = cursor.getColumnIndex("ageUpper")
                this.ageUpper = if (cursor.isNull(ageUpper)) null else cursor.getInt(ageUpper)
                val mostRecentApprovalDate = cursor.getColumnIndex("mostRecentApprovalDate")
                // Two shapes are accepted. A trailing Z is parsed as UTC with milliseconds;
                // otherwise an offset with a colon is expected in the last six characters, so
                // "...SSS+05:30" becomes "...SSS+0530".
                val date = (if (cursor.isNull(mostRecentApprovalDate)) null else cursor.getString(mostRecentApprovalDate))?.let {
                    try {
                        if (it.endsWith("Z", true)) {
                            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                                timeZone = TimeZone.getTimeZone("UTC")
                            }.parse(it)?.time
                        } else {
                            // Drop the colon from the zone offset so that 'Z' can parse it
                            val date = it.substring(0, it.length - 3) + it.substring(it.length - 2)
                            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).parse(date)?.time
                        }
                    } catch (e: ParseException) {
                        // A bad value is logged and leaves the date null rather than failing the
                        // whole response.
                        MRGSLog.error("MRGSAgeGate couldn't parse 'mostRecentApprovalDate', cause: ", e)
                        null
                    }
                }
                // The date is stored as epoch milliseconds taken from the parsed Date.
                this.mostRecentApprovalDate = date
            }
        } else {
            // A status string matching no entry exactly uses INTERNAL_ERROR's code. The raw string
            // is still passed on as the message.
            val status = ResponseStatus.entries.firstOrNull { it.msg == responseStatus } ?: ResponseStatus.INTERNAL_ERROR
            throw AgeRangeApiException(status.code, responseStatus)
        }
    }
}

/**
 * Suspends until the query finishes on queryScope. A provider OperationCanceledException surfaces
 * as a coroutine CancellationException.
 */
internal suspend fun ContentResolver.queryAsync(
    uri: Uri,
    projection: Array<out String>? = null,
    selection: String? = null,
    selectionArgs: Array<out String>? = null,
    sortOrder: String? = null
): Cursor? {
    val cancellationSignal = CancellationSignal()

    val queryDeferred = queryScope.async {
        try {
            query(uri, projection, selection, selectionArgs, sortOrder, cancellationSignal)?.also { cursor ->
                if (!isActive) { // Scope has been cancelled
                    cursor.close()
                    return@async cursor
                }
            }
        } catch (e: OperationCanceledException) {
            throw CancellationException("Query was cancelled by provider", e)
        }
    }
    return try {
        queryDeferred.await()
    } catch (cancelled: CancellationException) {
        // Coroutine cancellation alone cannot interrupt the blocking query call, so the signal is
        // fired to let the provider abort. The deferred is then cancelled, and the caller's
        // cancellation is rethrown.
        cancellationSignal.cancel()
        queryDeferred.cancel(cancelled)
        throw cancelled
    }
}

/**
 * Uses the same pattern as queryAsync for ContentResolver.call, but no CancellationSignal is
 * passed. Cancelling the caller stops the wait, while the call keeps running on the executor
 * thread.
 */
internal suspend fun ContentResolver.callAsync(
    uri: Uri,
    method: String,
    arg: String? = null,
    extras: Bundle? = null,
): Bundle? {
    val queryDeferred = queryScope.async {
        try {
            call(uri, method, arg, extras)
        } catch (e: OperationCanceledException) {
            throw CancellationException("Call was cancelled by provider", e)
        }
    }
    return try {
        queryDeferred.await()
    } catch (cancelled: CancellationException) {
        queryDeferred.cancel(cancelled)
        throw cancelled
    }
}

/**
 * Maps one status to one Event and builds a new Event on each call; EMPTY maps to NotApplicable.
 */
internal fun toEventBy(status: MRGSAgeRangeLegalStatus): Event =
    when (status) {
        MRGSAgeRangeLegalStatus.VERIFIED -> Event.Verified()
        MRGSAgeRangeLegalStatus.SUPERVISED -> Event.Supervised()
        MRGSAgeRangeLegalStatus.SUPERVISED_APPROVAL_PENDING -> Event.SupervisedApprovalPending()
        MRGSAgeRangeLegalStatus.SUPERVISED_APPROVAL_DENIED -> Event.SupervisedApprovalDenied()
        MRGSAgeRangeLegalStatus.UNKNOWN -> Event.Unknown()
        MRGSAgeRangeLegalStatus.EMPTY -> Event.NotApplicable()
    }

/**
 * Returns null for UNKNOWN, EMPTY or null statuses and on any exception. The three supervised
 * variants all collapse to "supervised".
 */
@Suppress("unused")
internal fun MRGSAgeRangeResponse.getAgeLegalStatus(): String? = try {
    val status = when (userLegalStatus) {
        MRGSAgeRangeLegalStatus.VERIFIED -> "verified"
        MRGSAgeRangeLegalStatus.SUPERVISED,
        MRGSAgeRangeLegalStatus.SUPERVISED_APPROVAL_PENDING,
        MRGSAgeRangeLegalStatus.SUPERVISED_APPROVAL_DENIED -> "supervised"
        else -> null
    } ?: return null
    // A missing bound becomes -1, so lower 13 with no upper gives "13;-1".
    val userAge = "${ageLower ?: -1};${ageUpper ?: -1}"
    // The age string is passed through MRGS.encode with the key string from MRGSDefine, then
    // Base64-encoded without line breaks.
    val encrypted = String(Base64.encode(MRGS.encode(userAge.toByteArray(), MRGSDefine.show_encript_string(
        MRGSDefine.SERVER_ENCRYPT).toByteArray()), Base64.NO_WRAP))
    JSONObject().apply {
        put("status", status)
        put("data", encrypted)
        // userId and installId are added only when present and non-empty.
        if (!userId.isNullOrEmpty()) {
            put("userId", userId)
        }
        if (!installId.isNullOrEmpty()) {
            put("installId", installId)
        }
    }.toString()
} catch (e: Exception) {
    Log.e("MRGService", "Couldn't create legal status, cause: ", e)
    null
}

/**
 * Only AMAZON, ANDROID and SAMSUNG have names; any other platform falls to the else branch.
 */
internal fun MRGSPlatform.toSandboxName(): String = when (this) {
    MRGSPlatform.AMAZON -> "amazon"
    MRGSPlatform.ANDROID -> "google"
    MRGSPlatform.SAMSUNG -> "samsung"
    else -> ""
}
