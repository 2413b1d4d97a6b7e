/*
 * Holds one age range answer as mutable properties set by the lambda passed to the constructor,
 * which runs on the new object once the defaults are in place. toJson writes only the values that
 * are present, and toString wraps that JSON for storage.
 */
package games.my.mrgs.age.gate.internal

import games.my.mrgs.age.gate.MRGSAgeRangeLegalStatus
import games.my.mrgs.age.gate.MRGSAgeRangeResponse
import org.json.JSONObject

internal class AgeRangeResponse(init: AgeRangeResponse.() -> Unit) : MRGSAgeRangeResponse {
    /**
     * A builder that sets nothing therefore yields EMPTY, with every other field null.
     */
    override var userLegalStatus: MRGSAgeRangeLegalStatus = MRGSAgeRangeLegalStatus.EMPTY
    override var userId: String? = null
    override var installId: String? = null
    override var ageLower: Int? = null
    override var ageUpper: Int? = null
    override var mostRecentApprovalDate: Long? = null

    init {
        init()
    }

    /**
     * putOpt skips null values, so a missing field is an absent key rather than a JSON null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("userLegalStatus", userLegalStatus.name)
        .putOpt("userId", userId)
        .putOpt("installId", installId)
        .putOpt("ageLower", ageLower)
        .putOpt("ageUpper", ageUpper)
        .putOpt("mostRecentApprovalDate", mostRecentApprovalDate)

    override fun toString() = "AgeRangeResponse${toJson()}"
}
