/*
 * Gets the user's age range from Google Play's age signals library. One checkAgeSignals call is
 * awaited as a suspend call, and its result is copied into an AgeRangeResponse. The library's two
 * exception types are rethrown as the module's own exceptions, keeping their code and message.
 * legalStatus derives the user's status from the result's approval state and age range.
 */
package games.my.mrgs.age.gate.internal

import android.content.Context
import com.google.android.play.agesignals.AgeSignalsException
import com.google.android.play.agesignals.AgeSignalsManagerFactory
import com.google.android.play.agesignals.AgeSignalsRequest
import com.google.android.play.agesignals.AgeSignalsResult
import com.google.android.play.agesignals.model.SignificantChangeStatus
import games.my.mrgs.MRGSPlatform
import games.my.mrgs.age.gate.MRGSAgeRangeLegalStatus
import games.my.mrgs.age.gate.MRGSAgeRangeResponse
import games.my.mrgs.age.gate.internal.exceptions.AgeRangeApiException
import games.my.mrgs.age.gate.internal.exceptions.ApiException
import kotlinx.coroutines.tasks.await

/** The age gate on Google Play: the age signals of Google Play's library. */
internal class GooglePlayAgeGate : BaseAgeGate() {
    override val name = "GooglePlayAgeGate"
    override val domain = "com.google.android.play.agesignals"
    override val platformSandbox = MRGSPlatform.ANDROID

    override suspend fun requestAgeRange(context: Context): MRGSAgeRangeResponse {
        // await suspends until the Play task finishes and throws its failure. Exceptions other
        // than the two caught here pass through unchanged.
        val result = try {
            AgeSignalsManagerFactory.create(context).checkAgeSignals(AgeSignalsRequest.builder().build()).await()
        } catch (e: AgeSignalsException) {
            throw AgeRangeApiException(e.errorCode, e.message)
        } catch (e: com.google.android.gms.common.api.ApiException) {
            throw ApiException(e.statusCode, e.message)
        }
        return AgeRangeResponse {
            userLegalStatus = legalStatus(result)
            installId = result.installId()
            ageLower = result.ageLower()
            ageUpper = result.ageUpper()
            // A missing approval date stays null; otherwise its time in ms is stored.
            mostRecentApprovalDate = result.significantChangeApprovalDate()?.time
        }
    }

    /**
     * A parent's pending or declined approval of a significant change; else, with an age range,
     * an adult (18 or older) is verified and a younger user supervised; no range is no signal.
     */
    private fun legalStatus(result: AgeSignalsResult): MRGSAgeRangeLegalStatus = when {
        // Order matters: a pending or declined approval wins over any age range. Otherwise, no
        // range at all gives EMPTY. A range with lower bound 18 or more gives VERIFIED. Anything
        // else gives SUPERVISED: 13–17 does, and so does a range with no lower bound but an upper
        // bound of 12, because the missing lower bound counts as 0.
        result.significantChangeStatus() == SignificantChangeStatus.PENDING -> MRGSAgeRangeLegalStatus.SUPERVISED_APPROVAL_PENDING
        result.significantChangeStatus() == SignificantChangeStatus.DECLINED -> MRGSAgeRangeLegalStatus.SUPERVISED_APPROVAL_DENIED
        result.ageLower() == null && result.ageUpper() == null -> MRGSAgeRangeLegalStatus.EMPTY
        (result.ageLower() ?: 0) >= 18 -> MRGSAgeRangeLegalStatus.VERIFIED
        else -> MRGSAgeRangeLegalStatus.SUPERVISED
    }
}
