package games.my.mrgs.internal.api

/**
 * Contains information about the amount of time a request is allowed to spend connecting,
 * waiting for a server response, and more.
 *
 * @property requestTimeoutMillis the request timeout in milliseconds.
 * @property connectTimeoutMillis the connect timeout in milliseconds.
 * @property readTimeoutMillis the read timeout in milliseconds.
 *
 */
class HttpTimeout private constructor(
    val requestTimeoutMillis: Long,
    val connectTimeoutMillis: Long,
    val readTimeoutMillis: Long
) {

    /**
     * A configuration to set the maximum time between events in milliseconds.
     *
     * Every timeout is `0` unless set.
     */
    class Configuration internal constructor(
        private var _requestTimeoutMillis: Long = 0L,
        private var _connectTimeoutMillis: Long = 0L,
        private var _readTimeoutMillis: Long = 0L
    ) {

        /**
         * Set request timeout in milliseconds. Only positive values are allowed.
         */
        fun setRequestTimeout(timeoutMillis: Long) {
            // Zero means "not set", so the setters accept only positive values. Once set, a
            // timeout cannot be put back to zero through them, and a non-positive value throws
            // IllegalArgumentException.
            require(timeoutMillis > 0) { "Only positive timeout value is allowed" }
            _requestTimeoutMillis = timeoutMillis
        }

        /**
         * Set connect timeout in milliseconds. Only positive values are allowed.
         */
        fun setConnectTimeout(timeoutMillis: Long) {
            require(timeoutMillis > 0) { "Only positive timeout value is allowed" }
            _connectTimeoutMillis = timeoutMillis
        }

        /**
         * Set read timeout in milliseconds. Only positive values are allowed.
         */
        fun setReadTimeout(timeoutMillis: Long) {
            require(timeoutMillis > 0) { "Only positive timeout value is allowed" }
            _readTimeoutMillis = timeoutMillis
        }

        /**
         * Takes a snapshot of the current values. Setters called later do not change an
         * HttpTimeout already built, so one Configuration can build several.
         */
        fun build(): HttpTimeout {
            return HttpTimeout(
                requestTimeoutMillis = _requestTimeoutMillis,
                connectTimeoutMillis = _connectTimeoutMillis,
                readTimeoutMillis = _readTimeoutMillis
            )
        }
    }
}
