/*
 * Distinguishes a stored long from a missing key. getLong alone cannot do this, because it returns
 * the fallback 0 both when the key is absent and when 0 is stored.
 */
package io.elbevia.sdk.core.internal;

import android.content.SharedPreferences;

/**
 * Returns the stored long for the key, or null when the key is absent.
 */
public abstract class PrefsUtils {

    public static final Long getLongOrNull(SharedPreferences preferences, String key) {
        return preferences.contains(key) ? Long.valueOf(preferences.getLong(key, 0L)) : null;
    }
}
