/*
 * Compares CacheEntry timestamps so that sorting puts the oldest entry first. The ordering is
 * identical to AscendingRecordComparator's.
 */
package io.elbevia.sdk.core.internal;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/**
 * Orders cache entries by ascending timestamp.
 */
public final class RecordIndexComparator implements Comparator {

    @Override
    public final int compare(Object a, Object b) {
        return ComparisonsKt.compareValues(((RequestRecord)a).getTimestamp(), ((RequestRecord)b).getTimestamp());
    }
}
