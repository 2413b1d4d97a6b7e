/*
 * Decides whether UMP should be initialized by reading a stored JSON compliance record first, then
 * asking the server's checkUmp endpoint, and finally defaulting to true. Each step catches any
 * exception and logs it at debug level, so a missing preference, bad JSON or a network failure
 * just moves control on to the next step. The request goes through the rest client's builder with
 * the URL plus an optional gdprHash query, a JSON body of app info, fixed timeouts and no retries.
 */
package games.my.mrgs.ump.internal.api

import android.content.Context
import android.util.Log

import games.my.mrgs.MRGSApplication
import games.my.mrgs.internal.MRGSIDCache
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.HttpRequestRetry
import games.my.mrgs.internal.api.HttpTimeout
import games.my.mrgs.internal.api.MediaType
import games.my.mrgs.internal.api.postJsonObject
import games.my.mrgs.internal.api.request
import games.my.mrgs.internal.api.retry
import games.my.mrgs.internal.api.timeout

import java.util.concurrent.TimeUnit

import org.json.JSONObject

internal object ShouldInitializeUmp {

    suspend fun shouldInitializeUmp(context: Context, umpRequestContext: UmpRequestContext): Boolean {
        // Stored compliance info is used first; the server is asked only when it can't be read.
        try {
            val compliance = context.getSharedPreferences("mrgsgdpr", Context.MODE_PRIVATE)
                .getString("latest_compliance", null)
            // A missing preference leaves compliance null, so the !! throws and control falls
            // through to the server check; malformed JSON or a missing showUmp key does the same.
            val jsonCompliance = JSONObject(compliance!!)
            // Only showUmp equal to 1 gives true; any other stored value, such as 0 or 2, returns
            // false without asking the server.
            return jsonCompliance.getInt("showUmp") == 1
        } catch (ex: Exception) {
            Log.d("MRGService", "Api " + "Couldn't read compliance info, cause: ${ex.message}")
        }

        try {
            var url = "${umpRequestContext.settings.mrgsHost}pub/checkUmp.php"
            val gdprHash = MRGSIDCache.getGDPRHash()
            var gdprHashValue: Any? = null
            if (gdprHash.isPresent()) {
                gdprHashValue = gdprHash.get()
            }
            if (gdprHashValue != null) {
                url += "?gdprHash=$gdprHashValue"
            }

            val application = MRGSApplication.getInstance()
            val response = umpRequestContext.restClient.request {
                buildCheckUmpRequest(url, application, this)
            }
            // A null body or a reply without a response object throws here and ends in the default
            // of true.
            val json = JSONObject(response.body()!!)
            val jsonResult = json.getJSONObject("response")
            return jsonResult.getInt("showUmp") == 1
        } catch (ex: Exception) {
            Log.d("MRGService", "Api " + "Couldn't check UMP, cause: ${ex.message}")
        }

        // UMP is initialized when nothing could be checked.
        return true
    }

    private fun buildCheckUmpRequest(url: String, application: MRGSApplication, builder: HttpRequest.Builder) {
        builder.url(url)
        builder.postJsonObject(MediaType.APPLICATION_JSON) {
            appendAppInfo(application)
        }
        builder.timeout(::configureTimeouts)
        builder.retry(::disableRetry)
    }

    private fun JSONObject.appendAppInfo(application: MRGSApplication) {
        put("appVersion", application.getApplicationVersion())
        put("appBuild", application.getApplicationBuild())
        put("libVersion", "6.38.4:11443")
    }

    private fun configureTimeouts(configuration: HttpTimeout.Configuration) {
        // Connect and read are each capped at 15000 ms, and the whole request at 20000 ms.
        configuration.setConnectTimeout(TimeUnit.SECONDS.toMillis(15L))
        configuration.setReadTimeout(TimeUnit.SECONDS.toMillis(15L))
        configuration.setRequestTimeout(TimeUnit.SECONDS.toMillis(20L))
    }

    private fun disableRetry(configuration: HttpRequestRetry.Configuration) {
        // With retries off, a single failed attempt goes straight to the default of true.
        configuration.noRetry()
    }
}
