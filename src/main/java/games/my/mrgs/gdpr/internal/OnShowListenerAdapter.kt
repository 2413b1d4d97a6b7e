package games.my.mrgs.gdpr.internal

import games.my.mrgs.MRGSError
import games.my.mrgs.gdpr.MRGSGDPR
import games.my.mrgs.gdpr.MRGSGDRPShowResult

/** Hands the show results to the old delegate: an acceptance, with its advertising consent, or the error. */
internal class OnShowListenerAdapter(private val delegate: MRGSGDPR.MRGSGDPRDelegate) : MRGSGDPR.OnShowListener {

    override fun onAgreementAccepted(result: MRGSGDRPShowResult) {
        val accepted = result.acceptedAgreement as? AcceptedAgreement
        delegate.userHasAcceptedGDPR(accepted?.advertising ?: false)
    }

    override fun onAgreementError(error: MRGSError) {
        delegate.errorShowingAgreement(error)
    }
}
