/*
 * Builds a table from Lifecycle.Event ordinals to case numbers when the class loads: ON_START is
 * 1, ON_PAUSE is 2, ON_DESTROY is 3. Other events such as ON_RESUME or ON_STOP keep 0 and fall to
 * a switch's default branch.
 */
package io.elbevia.sdk.core.internal;

import androidx.lifecycle.Lifecycle;

/**
 * Ordinal lookup table used by switches over [Lifecycle.Event].
 */
public abstract class LifecycleEventSwitchMap {
    public static final int[] $SwitchMap$androidx$lifecycle$Lifecycle$Event;

    static {
        int[] map = new int[Lifecycle.Event.values().length];
        try {
            map[Lifecycle.Event.ON_START.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Lifecycle.Event.ON_PAUSE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Lifecycle.Event.ON_DESTROY.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$androidx$lifecycle$Lifecycle$Event = map;
    }
}
