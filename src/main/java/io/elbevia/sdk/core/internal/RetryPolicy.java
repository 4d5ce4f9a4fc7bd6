/*
 * Immutable pair of retry limits with value equality. isRetryAllowed checks an attempt number
 * against maxRetries, and the constructor fixes both values.
 */
package io.elbevia.sdk.core.internal;

/**
 * Retry limits: up to 3 retries with a 2000 ms interval.
 */
public final class RetryPolicy {
    public final int maxRetries;
    public final long retryInterval;

    public final int getMaxRetries() {
        return this.maxRetries;
    }

    /**
     * The test is strictly less than. With maxRetries 3, attempts 0, 1 and 2 are allowed and 3 is
     * refused; counting attempts from 1 instead allows only two retries.
     */
    public final boolean isRetryAllowed(int attempt) {
        return attempt < this.maxRetries;
    }

    public final long getRetryInterval() {
        return retryInterval;
    }

    public final String toString() {
        return "WTRetryPolicy(maxRetries=" + this.maxRetries + ", retryInterval=" + this.retryInterval + ")";
    }

    /**
     * Combines both fields with the multiplier 31, consistent with equals.
     */
    public final int hashCode() {
        int result = Integer.hashCode(this.maxRetries);
        result = result * 31 + Long.hashCode(this.retryInterval);
        return result;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof RetryPolicy)) {
            return false;
        } else {
            RetryPolicy that = (RetryPolicy)other;
            if (this.maxRetries != that.maxRetries) {
                return false;
            } else {
                return this.retryInterval == that.retryInterval;
            }
        }
    }

    public RetryPolicy() {
        this.maxRetries = 3;
        this.retryInterval = 2000L;
    }
}
