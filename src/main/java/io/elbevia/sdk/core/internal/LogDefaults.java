/*
 * Holds one shared WTLogLevel constant, INFO, that other code reads directly.
 */
package io.elbevia.sdk.core.internal;

import io.elbevia.sdk.core.models.WTLogLevel;

/**
 * Default SDK log level.
 */
public abstract class LogDefaults {

    public static final WTLogLevel defaultLogLevel = WTLogLevel.INFO;
}
