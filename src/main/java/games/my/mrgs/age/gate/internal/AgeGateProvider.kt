/*
 * Keeps the age gate's process-wide state: one shared config, the project id given to setUp, and a
 * queue of events in the "mrgs.agegate" preferences. logEvent appends to the queue, and
 * rememberLastResponse stores the latest answer as text. sendEvents posts the whole queue to the
 * back end in one background request and then trims it. One lock guards every read-modify-write of
 * the queue, so a log call and the trimming after a send never drop each other's events.
 */
package games.my.mrgs.age.gate.internal

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import games.my.mrgs.MRGService
import games.my.mrgs.age.gate.MRGSAgeGateConfig
import games.my.mrgs.age.gate.MRGSAgeRangeResponse
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.MediaType
import games.my.mrgs.internal.api.RestClient
import games.my.mrgs.internal.auth.AuthCenterImpl
import games.my.mrgs.internal.auth.AuthHeaderProvider
import games.my.mrgs.internal.utils.ThreadUtils
import games.my.mrgs.utils.MRGSSharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * The age gate's state: its config and project, the last age range answer, and the queue of
 * logged events (preferences "mrgs.agegate"), which is sent to the back end at each app start.
 */
internal object AgeGateProvider {
    private const val TAG = "MRGSAgeGate"
    private const val EVENTS = "events"
    private const val LAST_RESPONSE = "last_response"

    /**
     * The same instance is always returned by getConfig, so changes a caller makes to it are seen
     * by every later reader.
     */
    private val config = MRGSAgeGateConfig()
    private val lock = Any()

    @Volatile
    private var projectId: String? = null

    fun getConfig(): MRGSAgeGateConfig = config

    fun setUp(context: Context, projectId: String, projectSecret: String) {
        this.projectId = projectId
    }

    fun getProjectId(): String? = projectId

    private fun prefs(context: Context): SharedPreferences = MRGSSharedPreferences.newInstance(context, "mrgs.agegate")

    /**
     * When nothing is stored yet, "[]" yields an empty array instead of a parse error.
     */
    private fun readEvents(context: Context) = JSONArray(prefs(context).getString(EVENTS, null) ?: "[]")

    fun logEvent(context: Context, event: Event) {
        // Read, append and write happen under the lock; two calls at once would otherwise both
        // read the old array and one event would be lost.
        synchronized(lock) {
            val events = readEvents(context).put(event.toJson())
            prefs(context).edit().putString(EVENTS, events.toString()).apply()
        }
    }

    fun rememberLastResponse(context: Context, response: MRGSAgeRangeResponse) {
        // Only the toString text is stored, which is "AgeRangeResponse" followed by the response's
        // JSON.
        prefs(context).edit().putString(LAST_RESPONSE, response.toString()).apply()
    }

    /** Sends the logged events in one request, in the background; the ones the back end took leave the queue. */
    fun sendEvents(context: Context, appId: String, appSecret: String) {
        ThreadUtils.invokeInBackground {
            // Only this snapshot is taken under the lock; the network call runs outside it, so
            // logEvent is not blocked while sending.
            val events = synchronized(lock) { readEvents(context) }
            if (events.length() == 0) {
                Log.d(TAG, "#sendEvents: no events to send")
                return@invokeInBackground
            }
            try {
                val host = (MRGService.getInstance() as MRGServiceImpl).host
                val client = RestClient.Builder()
                    .addInterceptor(AuthHeaderProvider(AuthCenterImpl(appId, appSecret, host)))
                    .build()
                val body = JSONObject().put("appId", appId).put("events", events).toString()
                val response = client.newCall(
                    HttpRequest.Builder()
                        .url(host.ageGateEvents())
                        .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, body))
                        .build()
                ).execute()
                // A non-success status is turned into an exception, so the catch below leaves the
                // queue as it is.
                if (!response.isSuccessful) {
                    throw IllegalStateException("code: ${response.code()} message: ${response.message()}")
                }
                synchronized(lock) {
                    val stored = readEvents(context)
                    val left = JSONArray()
                    // Events logged during the send sit after the sent ones, so only the first
                    // events.length() entries are dropped. For example, 3 are sent, 2 more arrive
                    // meanwhile, 5 are stored, and indexes 3 and 4 stay queued.
                    for (i in events.length() until stored.length()) {
                        left.put(stored.get(i))
                    }
                    prefs(context).edit().putString(EVENTS, left.toString()).apply()
                }
                Log.d(TAG, "#sendEvents: sent ${events.length()} events")
            } catch (e: Exception) {
                Log.e(TAG, "#sendEvents failed, the events stay for the next start, cause: ${e.message}")
            }
        }
    }
}
