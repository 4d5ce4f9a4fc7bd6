/*
 * Declares a suspending setter for an enabled flag; the Kotlin Continuation carries the call's
 * resumption.
 */
package io.elbevia.sdk.core.internal;

import kotlin.coroutines.Continuation;

/**
 * Suspending callback that receives an enabled flag.
 */
public interface ToggleCallback {
    Object setEnabled(boolean enabled, Continuation continuation);
}
