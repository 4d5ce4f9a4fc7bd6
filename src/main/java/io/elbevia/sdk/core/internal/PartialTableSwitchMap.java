/*
 * Builds an ordinal table for RecordType when the class loads. Only SDK_CLICKS (1) and
 * ATTRIBUTIONS (2) are numbered; every other type keeps 0 and falls to a switch's default branch.
 */
package io.elbevia.sdk.core.internal;

/**
 * Ordinal lookup table for switches over the [RecordType] values handled here.
 */
public abstract class PartialTableSwitchMap {
    public static final int[] $SwitchMap$io$elbevia$sdk$core$internal$RecordType;

    static {
        int[] map = new int[RecordType.values().length];
        try {
            map[RecordType.SDK_CLICKS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[RecordType.ATTRIBUTIONS.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$io$elbevia$sdk$core$internal$RecordType = map;
    }
}
