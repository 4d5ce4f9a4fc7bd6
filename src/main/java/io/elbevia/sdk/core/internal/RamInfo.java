/*
 * Immutable value holding three memory figures. Equality, hashing and the string form all use
 * every field.
 */
package io.elbevia.sdk.core.internal;

/**
 * Snapshot of total, available and free RAM.
 */
public final class RamInfo {
    public final long totalRam;
    public final long availableRam;
    public final long freeRam;

    public final String toString() {
        return "RamInfo(totalRam=" + this.totalRam + ", availableRam=" + this.availableRam + ", freeRam=" + this.freeRam + ")";
    }

    /**
     * Combines the fields in order with the multiplier 31, consistent with equals, so equal
     * snapshots hash alike.
     */
    public final int hashCode() {
        int result = Long.hashCode(this.totalRam);
        result = result * 31 + Long.hashCode(this.availableRam);
        result = result * 31 + Long.hashCode(this.freeRam);
        return result;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof RamInfo)) {
            return false;
        } else {
            RamInfo that = (RamInfo)other;
            if (this.totalRam != that.totalRam) {
                return false;
            } else if (this.availableRam != that.availableRam) {
                return false;
            } else {
                return this.freeRam == that.freeRam;
            }
        }
    }

    /**
     * Values are stored as passed; no relation between total, available and free is checked.
     */
    public RamInfo(long totalRam, long availableRam, long freeRam) {
        this.totalRam = totalRam;
        this.availableRam = availableRam;
        this.freeRam = freeRam;
    }
}
