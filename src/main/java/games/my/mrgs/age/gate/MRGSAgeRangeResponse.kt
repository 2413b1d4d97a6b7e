package games.my.mrgs.age.gate

/** The user's age range, as the platform's age signals tell it. */
interface MRGSAgeRangeResponse {
    val userLegalStatus: MRGSAgeRangeLegalStatus
    /** Amazon's user id. */
    val userId: String?
    /** The install id (Google Play, Samsung). */
    val installId: String?
    val ageLower: Int?
    val ageUpper: Int?
    /** When a parent last approved a significant change (ms since the epoch). */
    val mostRecentApprovalDate: Long?
}

enum class MRGSAgeRangeLegalStatus {
    VERIFIED,
    SUPERVISED,
    SUPERVISED_APPROVAL_PENDING,
    SUPERVISED_APPROVAL_DENIED,
    UNKNOWN,

    /** No signal. */
    EMPTY,
}
