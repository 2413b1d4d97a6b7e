package games.my.mrgs.internal.diagnostics

import games.my.mrgs.MRGSLog

/**
 * The SDK's start-up self checks. A stage that does not finish within its test's time is logged
 * with the snapshot of every stage flag.
 */
internal object SelfDiagnostics {

    @JvmField
    val core = CoreDiagnostic { test, reason, snapshot ->
        MRGSLog.error("SelfDiagnostics: ${test.name} failed, $reason: $snapshot")
    }

    enum class Tests(val checkTime: Long) {
        CORE_INITIALIZATION(10_000L),
        TRACKING_SESSIONS(10_000L),
        APPLICATION_RUN(30_000L)
    }
}
