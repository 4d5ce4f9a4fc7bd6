/*
 * Reports whether any screen is attached by reading WTNavigationTracker's shared counter; the
 * class keeps no state of its own.
 */
package io.elbevia.sdk.core.internal;

import io.elbevia.sdk.core.screen.WTNavigationTracker;

/**
 * Read-only view of the screen attachment state kept by [WTNavigationTracker].
 */
public final class NavigationState {

    /**
     * Returns true iff at least one screen is currently attached.
     */
    public static boolean isScreenActive() {
        return WTNavigationTracker.attachedCount.get() > 0;
    }
}
