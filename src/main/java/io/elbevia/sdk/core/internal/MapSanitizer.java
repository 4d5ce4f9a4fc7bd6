/*
 * Rebuilds loosely typed maps and lists so that whole-number floating values become Integer or
 * Long and null values disappear. sanitize walks the top-level HashMap. sanitizeValue recurses
 * through nested Map and List values, and toNumber picks the narrowest integral type that holds a
 * whole double.
 */
package io.elbevia.sdk.core.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

/**
 * Normalizes values: whole doubles and floats become Integer or Long, nested maps and lists
 * are sanitized recursively, and null keys or values are dropped.
 */
public abstract class MapSanitizer {

    /**
     * A null input yields an empty map rather than null. Each top-level key is cast to String and
     * copied as it is, so keys must be Strings; only entries whose sanitized value is null are
     * skipped.
     */
    public static HashMap sanitize(HashMap map) {
        HashMap result = new HashMap<>();
        if (map == null) {
            return result;
        }
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            String key = (String) entry.getKey();
            Object value = sanitizeValue(entry.getValue());
            if (value == null) {
                continue;
            }
            result.put(key, value);
        }
        return result;
    }

    public static Object sanitizeValue(Object value){
        if (value instanceof Double) {
            // Example: 3.0 becomes Integer 3, while 3.5 stays Double 3.5.
            return toNumber(((Number)value).doubleValue());
        } else if (value instanceof Float) {
            // The float is widened to double first. So 2.0f becomes Integer 2, while 0.5f comes
            // back as a Double rather than a Float.
            return toNumber(((Number)value).floatValue());
        } else if (value instanceof Map) {
            // A nested map of any key type comes back as a LinkedHashMap keyed by key.toString(),
            // in the source's iteration order. Two keys with the same string form collapse to the
            // later one.
            ArrayList pairs = new ArrayList();

            for (Object element : ((Map)value).entrySet()) {
                Map.Entry entry = (Map.Entry)element;
                Object key = entry.getKey();
                Object entryValue = entry.getValue();
                if (key != null) {
                    String name = key.toString();
                    if (name != null) {
                        Object sanitized = sanitizeValue(entryValue);
                        if (sanitized != null) {
                            pairs.add(TuplesKt.to(name, sanitized));
                        }
                    }
                }
            }

            return MapsKt.toMap(pairs, new LinkedHashMap());
        } else if (value instanceof List) {
            // Any List becomes a new ArrayList with null items and items that sanitize to null
            // removed, so later indexes shift down.
            ArrayList items = new ArrayList<>();
            for (Object item : (Iterable)value) {
                Object sanitized = sanitizeValue(item);

                if (sanitized != null) {
                    items.add(sanitized);
                }
            }

            return items;
        } else {
            // All other values, including Sets, arrays and strings, are returned untouched and are
            // not searched for nested values.
            return value;
        }
    }

    public static Number toNumber(double dbl) {
        // NaN and the infinities have no integral form, so they stay Double.
        if (!Double.isInfinite(dbl) && !Double.isNaN(dbl)) {
            if (dbl == Math.floor(dbl)) {
                // Example: 5e9 is whole but above Integer.MAX_VALUE, so it becomes Long
                // 5000000000. 1e20 exceeds the long range and stays Double.
                if (Math.abs(dbl) <= Integer.MAX_VALUE) {
                    return Integer.valueOf((int) dbl);
                }
                return Math.abs(dbl) <= Long.MAX_VALUE ? (Number) Long.valueOf((long) dbl) : Double.valueOf(dbl);
            } else {
                return Double.valueOf(dbl);
            }
        } else {
            return Double.valueOf(dbl);
        }
    }
}
