/*
 * Immutable bundle of queue tuning values with value-based equals, hashCode and toString. The
 * no-argument constructor fills every field with fixed constants. A shared instance lives in the
 * volatile defaults field, so callers read all limits from one object: record caps, backoff
 * bounds, auth timing and deferred lookup timing. Assigning a new object to defaults swaps every
 * value at once for later readers. Only some fields have getters; the rest are read through the
 * public final fields.
 */
package io.elbevia.sdk.core.internal;

/**
 * Internal queue limits, backoff and scheduling values.
 */
public final class QueueConfig {

    /** Maximum number of rows kept in the queue. */
    public final int maxRecords;

    /** Maximum record age in milliseconds. Default: 30 days. */
    public final long maxRecordAgeMs;

    /**
     * Default 12 attempts; read through getMaxAttemptsBeforeDeferred.
     */
    public final int maxAttemptsBeforeDeferred;
    /**
     * Defaults to 21_600_000 ms, the same value as maxBackoffMs.
     */
    public final long deferredRetryIntervalMs;

    /** Per-record backoff cap. Default: 6 hours. */
    public final long maxBackoffMs;

    /** Default initial backoff. Default: 5_000 ms. */
    public final long backoffBaseDefaultMs;
    /** Jitter range applied to computed backoffs. Default: ±25%. */
    public final double backoffJitterRatio;

    /**
     * Default 1; there is no getter, so callers read the field directly.
     */
    public final int maxConcurrency;

    /** Planner delay (ms) when the queue is empty. */
    public final long idleDelayMs;

    /** Planner delay (ms) between drain ticks while there is a backlog. */
    public final long busyDelayMs;

    /**
     * Default 1000 ms, equal to idleDelayMs.
     */
    public final long authWaitDelayMs;
    /**
     * Default 60_000 ms, one minute between retention checks.
     */
    public final long retentionCheckIntervalMs;
    /**
     * Default 4 attempts. Auth backoff starts at authBackoffStartMs (1000 ms) and is capped by
     * authBackoffMaxMs (30_000 ms).
     */
    public final int authMaxAttempts;
    public final long authBackoffStartMs;
    public final long authBackoffMaxMs;
    /**
     * Default 60_000 ms, the same as retentionCheckIntervalMs.
     */
    public final long authRetryIntervalMs;
    /**
     * Default 5 attempts, paired with a starting backoff of 3000 ms in
     * deferredLookupBackoffStartMs.
     */
    public final int deferredLookupMaxAttempts;
    public final long deferredLookupBackoffStartMs;

    /**
     * Shared instance built with the no-argument constructor when the class loads. It is volatile
     * so that a replacement assigned on one thread is visible to readers on other threads.
     */
    public static volatile QueueConfig defaults = new QueueConfig();

    public final int getMaxRecords() {
        return this.maxRecords;
    }

    public final long getMaxRecordAgeMs() {
        return this.maxRecordAgeMs;
    }

    public final int getMaxAttemptsBeforeDeferred() {
        return this.maxAttemptsBeforeDeferred;
    }

    public final long getDeferredRetryIntervalMs() {
        return this.deferredRetryIntervalMs;
    }

    public final int getAuthMaxAttempts() {
        return this.authMaxAttempts;
    }

    public final long getAuthBackoffStartMs() {
        return this.authBackoffStartMs;
    }

    public final long getAuthBackoffMaxMs() {
        return this.authBackoffMaxMs;
    }

    public final long getAuthRetryIntervalMs() {
        return this.authRetryIntervalMs;
    }

    public final int getDeferredLookupMaxAttempts() {
        return this.deferredLookupMaxAttempts;
    }

    public final long getDeferredLookupBackoffStartMs() {
        return this.deferredLookupBackoffStartMs;
    }

    @Override
    public final String toString() {
        // Prints every field in declaration order under the label WTQueueConfig.
        return "WTQueueConfig(maxRecords=" + maxRecords + ", maxRecordAgeMs=" + maxRecordAgeMs + ", maxAttemptsBeforeDeferred=" + maxAttemptsBeforeDeferred + ", deferredRetryIntervalMs=" + deferredRetryIntervalMs + ", maxBackoffMs=" + maxBackoffMs + ", backoffBaseDefaultMs=" + backoffBaseDefaultMs + ", backoffJitterRatio=" + backoffJitterRatio + ", maxConcurrency=" + maxConcurrency + ", idleDelayMs=" + idleDelayMs + ", busyDelayMs=" + busyDelayMs + ", authWaitDelayMs=" + authWaitDelayMs + ", retentionCheckIntervalMs=" + retentionCheckIntervalMs + ", authMaxAttempts=" + authMaxAttempts + ", authBackoffStartMs=" + authBackoffStartMs + ", authBackoffMaxMs=" + authBackoffMaxMs + ", authRetryIntervalMs=" + authRetryIntervalMs + ", deferredLookupMaxAttempts=" + deferredLookupMaxAttempts + ", deferredLookupBackoffStartMs=" + deferredLookupBackoffStartMs + ")";
    }

    @Override
    public final int hashCode() {
        // Combines all eighteen fields in order with the multiplier 31, so configs that are equal
        // under equals also hash alike. Any field added to equals must be added here as well.
        int result = Integer.hashCode(this.maxRecords);
        result = result * 31 + Long.hashCode(this.maxRecordAgeMs);
        result = result * 31 + Integer.hashCode(this.maxAttemptsBeforeDeferred);
        result = result * 31 + Long.hashCode(this.deferredRetryIntervalMs);
        result = result * 31 + Long.hashCode(this.maxBackoffMs);
        result = result * 31 + Long.hashCode(this.backoffBaseDefaultMs);
        result = result * 31 + Double.hashCode(this.backoffJitterRatio);
        result = result * 31 + Integer.hashCode(this.maxConcurrency);
        result = result * 31 + Long.hashCode(this.idleDelayMs);
        result = result * 31 + Long.hashCode(this.busyDelayMs);
        result = result * 31 + Long.hashCode(this.authWaitDelayMs);
        result = result * 31 + Long.hashCode(this.retentionCheckIntervalMs);
        result = result * 31 + Integer.hashCode(this.authMaxAttempts);
        result = result * 31 + Long.hashCode(this.authBackoffStartMs);
        result = result * 31 + Long.hashCode(this.authBackoffMaxMs);
        result = result * 31 + Long.hashCode(this.authRetryIntervalMs);
        result = result * 31 + Integer.hashCode(this.deferredLookupMaxAttempts);
        result = result * 31 + Long.hashCode(this.deferredLookupBackoffStartMs);
        return result;
    }

    @Override
    public final boolean equals(Object other) {
        // Compares fields in declaration order and returns at the first difference. The class is
        // final, so the instanceof check is enough to keep equals symmetric.
        if (this == other) {
            return true;
        } else if (!(other instanceof QueueConfig)) {
            return false;
        } else {
            QueueConfig that = (QueueConfig)other;
            if (this.maxRecords != that.maxRecords) {
                return false;
            } else if (this.maxRecordAgeMs != that.maxRecordAgeMs) {
                return false;
            } else if (this.maxAttemptsBeforeDeferred != that.maxAttemptsBeforeDeferred) {
                return false;
            } else if (this.deferredRetryIntervalMs != that.deferredRetryIntervalMs) {
                return false;
            } else if (this.maxBackoffMs != that.maxBackoffMs) {
                return false;
            } else if (this.backoffBaseDefaultMs != that.backoffBaseDefaultMs) {
                return false;
            } else if (Double.compare(this.backoffJitterRatio, that.backoffJitterRatio) != 0) {
                return false;
            } else if (this.maxConcurrency != that.maxConcurrency) {
                return false;
            } else if (this.idleDelayMs != that.idleDelayMs) {
                return false;
            } else if (this.busyDelayMs != that.busyDelayMs) {
                return false;
            } else if (this.authWaitDelayMs != that.authWaitDelayMs) {
                return false;
            } else if (this.retentionCheckIntervalMs != that.retentionCheckIntervalMs) {
                return false;
            } else if (this.authMaxAttempts != that.authMaxAttempts) {
                return false;
            } else if (this.authBackoffStartMs != that.authBackoffStartMs) {
                return false;
            } else if (this.authBackoffMaxMs != that.authBackoffMaxMs) {
                return false;
            } else if (this.authRetryIntervalMs != that.authRetryIntervalMs) {
                return false;
            } else if (this.deferredLookupMaxAttempts != that.deferredLookupMaxAttempts) {
                return false;
            } else {
                return this.deferredLookupBackoffStartMs == that.deferredLookupBackoffStartMs;
            }
        }
    }

    /**
     * All values are fixed constants, so every instance built here equals every other one and the
     * initial defaults.
     */
    public QueueConfig() {
        this.maxRecords = 1000;
        this.maxRecordAgeMs = 2592000000L;
        this.maxAttemptsBeforeDeferred = 12;
        this.deferredRetryIntervalMs = 21600000L;
        this.maxBackoffMs = 21600000L;
        // With a base of 5000 ms and jitter of 0.25, a jittered base delay falls between 3750 and
        // 6250 ms.
        this.backoffBaseDefaultMs = 5000L;
        this.backoffJitterRatio = 0.25;
        this.maxConcurrency = 1;
        // An idle delay of 1000 ms against a busy delay of 50 ms means an empty queue is checked
        // 20 times less often than a backlog is drained.
        this.idleDelayMs = 1000L;
        this.busyDelayMs = 50L;
        this.authWaitDelayMs = 1000L;
        this.retentionCheckIntervalMs = 60000L;
        this.authMaxAttempts = 4;
        this.authBackoffStartMs = 1000L;
        this.authBackoffMaxMs = 30000L;
        this.authRetryIntervalMs = 60000L;
        this.deferredLookupMaxAttempts = 5;
        this.deferredLookupBackoffStartMs = 3000L;
    }
}
