/*
 * Builds a table from WTLogLevel ordinals to switch case numbers when the class first loads: DEBUG
 * is 1, INFO is 2, WARNING is 3 and ERROR is 4.
 */
package io.elbevia.sdk.core.internal;

import io.elbevia.sdk.core.models.WTLogLevel;

/**
 * Ordinal lookup table used by switches over [WTLogLevel].
 */
public abstract class LogLevelMap {
    public static final int[] $SwitchMap$io$elbevia$sdk$core$models$WTLogLevel;

    static {
        int[] map = new int[WTLogLevel.values().length];
        // Each slot is set in its own try. A constant that is absent at run time leaves its slot
        // at 0, which falls to the default branch, and class loading does not fail.
        try {
            map[WTLogLevel.DEBUG.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[WTLogLevel.INFO.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[WTLogLevel.WARNING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[WTLogLevel.ERROR.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$io$elbevia$sdk$core$models$WTLogLevel = map;
    }
}
