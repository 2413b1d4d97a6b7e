package games.my.mrgs.age.gate.internal.exceptions

/** The age signals service (or its sandbox) answered with an error status (a ResponseStatus code). */
class AgeRangeApiException(val code: Int, message: String?) : Exception(message)

/** Another error of the platform's services. */
class ApiException(val code: Int, message: String?) : Exception(message)

/** The age gate's own error (an MRGSAgeGateErrors code). */
class MRGSAgeGateException(val code: Int, message: String) : Exception(message)
