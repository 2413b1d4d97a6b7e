package games.my.mrgs.internal.hostchecker

import games.my.mrgs.MRGSHostChecker

import java.util.concurrent.TimeUnit

/**
 * Holds the values checked by Builder; the getters only return them.
 */
internal class HostCheckConfig(
    private val retryCount: Int,
    private val retryDelayMs: Long,
    private val connectTimeoutMs: Long,
    private val readTimeoutMs: Long
) : MRGSHostChecker.HostCheckConfig() {
    override fun getRetryCount(): Int {
        return retryCount
    }

    override fun getRetryDelayMs(): Long {
        return retryDelayMs
    }

    override fun getConnectTimeoutMs(): Long {
        return connectTimeoutMs
    }

    override fun getReadTimeoutMs(): Long {
        return readTimeoutMs
    }

    class Builder: MRGSHostChecker.HostCheckConfig.Builder() {
        /**
         * Defaults are no retries, no retry delay, and 10 s (10000 ms) for both the connect and
         * read timeouts.
         */
        private var retryCount: Int = 0
        private var retryDelayMs: Long = 0
        private var connectTimeoutMs: Long = TimeUnit.SECONDS.toMillis(10)
        private var readTimeoutMs: Long = TimeUnit.SECONDS.toMillis(10)

        /**
         * sets amount of retries to make if default attempt to check host failed
         * @param retryCount integer not below 0
         */
        override fun setRetryCount(retryCount: Int): MRGSHostChecker.HostCheckConfig.Builder {
            if (retryCount < 0) throw IllegalArgumentException("retryCount must not be negative")
            this.retryCount = retryCount
            return this
        }

        /**
         * sets delay between multiple host checks
         * @param retryDelayMs long not below 0
         */
        override fun setRetryDelayMs(retryDelayMs: Long): MRGSHostChecker.HostCheckConfig.Builder {
            if (retryDelayMs < 0) throw IllegalArgumentException("retryDelayMs must not be negative")
            this.retryDelayMs = retryDelayMs
            return this
        }

        /**
         * sets connect timeout for single host url check
         * @param connectTimeoutMs long between 1 and 2147483647
         */
        override fun setConnectTimeoutMs(connectTimeoutMs: Long): MRGSHostChecker.HostCheckConfig.Builder {
            // Accepts 1 through Int.MAX_VALUE inclusive, so the value always fits an Int. Zero
            // throws, and so does 2147483648.
            if(connectTimeoutMs !in 1L until Int.MAX_VALUE.toLong() + 1) throw IllegalArgumentException("connectTimeoutMs must be between 1 and ${Int.MAX_VALUE.toLong()}")
            this.connectTimeoutMs = connectTimeoutMs
            return this
        }

        /**
         * sets read timeout for single host url check
         * @param readTimeoutMs long between 1 and 2147483647
         */
        override fun setReadTimeoutMs(readTimeoutMs: Long): MRGSHostChecker.HostCheckConfig.Builder {
            // Uses the same range rule as the connect timeout.
            if(readTimeoutMs !in 1L until Int.MAX_VALUE.toLong() + 1) throw IllegalArgumentException("readTimeoutMs must be between 1 and ${Int.MAX_VALUE.toLong()}")
            this.readTimeoutMs = readTimeoutMs
            return this
        }

        /**
         * Each call creates a new config from the current values and does not reset the builder.
         */
        override fun build(): MRGSHostChecker.HostCheckConfig {
            return HostCheckConfig(retryCount, retryDelayMs, connectTimeoutMs, readTimeoutMs)
        }
    }

}
