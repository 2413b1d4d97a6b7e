package games.my.mrgs.age.gate

/**
 * How an age range is requested: whether the compliance service is asked first (BEFORE, which
 * may skip the age gate), and the time the request may take (0 or less: no limit).
 */
class MRGSAgeGateConfig {
    var requestAgeRangeBehavior: MRGSAgeGateRemoteConfigBehavior = MRGSAgeGateRemoteConfigBehavior.NONE
    var requestAgeRangeTimeoutSeconds: Int = 10
}

enum class MRGSAgeGateRemoteConfigBehavior {
    /** The compliance service is not asked. */
    NONE,

    /** The compliance service is asked before the age range. */
    BEFORE,
}
