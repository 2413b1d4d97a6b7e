package games.my.mrgs.age.gate

/** The age gate's own errors (domain MRGSError.MRGS_DOMAIN). */
enum class MRGSAgeGateErrors(val code: Int, val message: String) {
    INVALID_PARAMS(1, "Invalid params"),
    SKIPPED(2, "The age gate was skipped"),
    TIMEOUT_ERROR(3, "The age range request timed out"),
}

/** Age range errors of the platform's domain that have no code of their own. */
enum class MRGSAgeRangeResponseErrors(val code: Int) {
    UNKNOWN(-1000),
}
