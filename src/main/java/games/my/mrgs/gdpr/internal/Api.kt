package games.my.mrgs.gdpr.internal

import games.my.mrgs.internal.MRGSHost
import games.my.mrgs.internal.api.MediaType
import games.my.mrgs.internal.api.RestClient
import games.my.mrgs.internal.api.post
import games.my.mrgs.internal.api.request
import org.json.JSONObject

/** The compliance service: what the user must accept and which laws apply. */
internal class Api(private val host: MRGSHost, private val client: RestClient) {

    /** Throws on any failure: no answer, an HTTP error, or a body without "response". */
    suspend fun complianceInfo(projectId: String, gdprHash: String?, polling: Boolean = false): ComplianceInfo {
        val body = JSONObject()
            .put("projectId", projectId)
            .putOpt("gdprHash", gdprHash)
            .put("polling", polling)
        val response = client.request {
            url(host.compliance())
            post(MediaType.APPLICATION_JSON, body)
        }
        if (!response.isSuccessful) {
            throw IllegalStateException("Compliance request failed, code: ${response.code()} message: ${response.message()}")
        }
        return ComplianceInfo(JSONObject(response.body() ?: "").getJSONObject("response"))
    }
}
