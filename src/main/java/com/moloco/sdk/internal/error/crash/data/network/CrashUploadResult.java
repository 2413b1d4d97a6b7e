/*
 * Models the outcome of a crash upload as one of four result types: two stateless singletons, one
 * carrying a timestamp and one carrying an int code, which callers tell apart by type.
 */
package com.moloco.sdk.internal.error.crash.data.network;

public interface CrashUploadResult {
    final class IdleResult implements CrashUploadResult {
        public static final IdleResult INSTANCE = new IdleResult();
    }

    final class RetryResult implements CrashUploadResult {
        public static final RetryResult INSTANCE = new RetryResult();
    }

    final class TimestampResult implements CrashUploadResult {
        /**
         * Boxed Long, so it may be null.
         */
        public final Long timestamp;

        public TimestampResult(Long l) {
            this.timestamp = l;
        }

        public final Long getTimestamp() {
            return this.timestamp;
        }
    }

    final class CodeResult implements CrashUploadResult {
        public final int code;

        public CodeResult(int i) {
            this.code = i;
        }
    }
}
