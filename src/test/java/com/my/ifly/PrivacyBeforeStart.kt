package com.my.ifly

import android.content.Context
import android.os.Looper
import games.my.mrgs.age.gate.MRGSAgeGate
import games.my.mrgs.gdpr.MRGSGDPR
import org.robolectric.Shadows.shadowOf

/**
 * The start command's input for the privacy module: on a first launch the game's Unity side (not
 * in this build) asks for consent before it starts the SDK. Here the agreement is accepted without
 * UI and an age range is requested; the SDK is not started yet, so both leave events for the GDPR
 * module to send when the app starts.
 */
object PrivacyBeforeStart {
    @JvmStatic
    fun run(app: Context) {
        println("== before the SDK starts, as the game does on a first launch: the agreement accepted, an age range requested")
        MRGSGDPR.getInstance().setUserHasAcceptedAgreement(app, true, true, "1120")
        var answered = false
        MRGSAgeGate.getInstance().requestAgeRange(app) { response, error ->
            println("== age range: ${response ?: error}")
            answered = true
        }
        for (i in 0 until 200) {
            if (answered) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(25)
        }
    }
}
