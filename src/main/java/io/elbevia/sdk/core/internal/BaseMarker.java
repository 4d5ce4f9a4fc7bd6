/*
 * Abstract class with no members; it defines no state or behavior.
 */
package io.elbevia.sdk.core.internal;

public abstract class BaseMarker {
}
