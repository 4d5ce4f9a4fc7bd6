/*
 * Sorts CacheEntry objects oldest first by timestamp. Any other element type fails the cast with a
 * ClassCastException.
 */
package io.elbevia.sdk.core.internal;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/**
 * Orders cache entries by ascending timestamp.
 */
public final class AscendingRecordComparator implements Comparator {

    @Override
    public final int compare(Object a, Object b) {
        return ComparisonsKt.compareValues(((RequestRecord)a).getTimestamp(), ((RequestRecord)b).getTimestamp());
    }
}
