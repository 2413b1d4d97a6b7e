package games.my.mrgs.age.gate

import android.content.Context
import games.my.mrgs.MRGSError
import games.my.mrgs.age.gate.internal.GooglePlayAgeGate
import games.my.mrgs.utils.optional.BiConsumer

/** The age gate: the user's age range and legal status, from the platform's age signals. */
abstract class MRGSAgeGate {

    abstract val config: MRGSAgeGateConfig

    abstract fun setUp(context: Context, projectId: String, projectSecret: String)

    /** The answer, or the error, comes on the main thread. */
    abstract fun requestAgeRange(context: Context, callback: BiConsumer<MRGSAgeRangeResponse?, MRGSError?>)

    companion object {
        private val gate: MRGSAgeGate by lazy { GooglePlayAgeGate() }

        @JvmStatic
        fun getInstance(): MRGSAgeGate = gate
    }
}
