/*
 * Builds a lookup array from RecordType ordinals to switch case numbers when the class first
 * loads. The eleven types listed get the numbers 1 through 11 in the order shown, so a switch can
 * jump by position rather than by comparing names.
 */
package io.elbevia.sdk.core.internal;

/**
 * Ordinal lookup table used by switches over [RecordType].
 */
public abstract class TableSwitchMap {
    public static final int[] $SwitchMap$io$elbevia$sdk$core$internal$RecordType;

    static {
        // The array is sized to the enum's current length. Any RecordType not listed below keeps 0
        // and lands in a switch's default branch.
        int[] map = new int[RecordType.values().length];
        // Each assignment has its own try, so a constant missing at run time skips only its own
        // slot and the static initializer still completes.
        try {
            map[RecordType.SDK_CLICKS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[RecordType.SESSIONS.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[RecordType.PUSH_TOKENS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[RecordType.PACKAGE_INFOS.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[RecordType.ATTRIBUTIONS.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[RecordType.EVENTS.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[RecordType.SCREENS.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[RecordType.CLICK_MATCH.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[RecordType.DEFERRED_LOOKUP.ordinal()] = 9;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[RecordType.HEARTBEAT.ordinal()] = 10;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[RecordType.AUTH.ordinal()] = 11;
        } catch (NoSuchFieldError e) {
        }
        // The static field is assigned only after every slot has been filled.
        $SwitchMap$io$elbevia$sdk$core$internal$RecordType = map;
    }
}
