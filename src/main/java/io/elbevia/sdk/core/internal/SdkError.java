/*
 * Subclasses answer both queries; the class itself holds no fields and no shared logic.
 */
package io.elbevia.sdk.core.internal;

/**
 * Base of every request error: a description of what went wrong and whether the request may be
 * retried.
 */
public abstract class SdkError {
    public abstract String getDescription();
    public abstract boolean isRetryable();

    public String message() {
        return getDescription();
    }
}
