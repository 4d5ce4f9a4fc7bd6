/*
 * Subclasses answer both queries; the class itself holds no fields and no shared logic.
 */
package io.elbevia.sdk.core.internal;

/**
 * Source of a device identifier together with a flag telling whether tracking is limited.
 */
public abstract class IdentifierSource {
    public abstract String getIdentifier();
    public abstract boolean isLimited();

    public String message() {
        return getIdentifier();
    }
}
