/*
 * Empty final class; it declares no fields, methods or behavior.
 */
package io.elbevia.sdk.core.internal;

public final class EmptyStub {
}
