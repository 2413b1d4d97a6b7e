/*
 * Turns the compliance service's answer into public agreement objects. Agreement derives the
 * regulation from the answer's flags. AcceptedAgreement is a value record of what the user
 * accepted. ShowResult pairs a show outcome with the accepted agreement, and @JvmOverloads lets
 * Java pass the reason alone.
 */
package games.my.mrgs.gdpr.internal

import games.my.mrgs.gdpr.MRGSGDPRAcceptedAgreement
import games.my.mrgs.gdpr.MRGSGDPRAgreement
import games.my.mrgs.gdpr.MRGSGDPRRegulation
import games.my.mrgs.gdpr.MRGSGDRPShowResult

internal class Agreement(private val compliance: ComplianceInfo) : MRGSGDPRAgreement {

    /**
     * PIPA is checked before GDPR, so a user under both reports PIPA.
     */
    override fun getRegulation(): MRGSGDPRRegulation = when {
        compliance.isUnderPIPA -> MRGSGDPRRegulation.PIPA
        compliance.isUnderGDPR -> MRGSGDPRRegulation.GDPR
        else -> MRGSGDPRRegulation.NONE
    }

    override fun toString(): String =
        "Agreement(version=${compliance.agreementVersion}, publisher=${compliance.publisher}, regulation=${getRegulation()})"
}

internal data class AcceptedAgreement(
    val version: Int,
    val time: Long,
    val advertising: Boolean,
    val publisher: String?,
    val id: String,
) : MRGSGDPRAcceptedAgreement

internal class ShowResult @JvmOverloads constructor(
    private val reason: MRGSGDRPShowResult.Reason,
    private val acceptedAgreement: MRGSGDPRAcceptedAgreement? = null,
) : MRGSGDRPShowResult {
    override fun getReason() = reason

    /**
     * Null unless a non-null agreement was passed to the constructor.
     */
    override fun getAcceptedAgreement() = acceptedAgreement

    override fun toString() = "ShowResult(reason=$reason, acceptedAgreement=$acceptedAgreement)"
}
