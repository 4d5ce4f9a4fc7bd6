/*
 * Static accessor that returns the shared WTConfig.DEFAULT reference rather than a new object.
 */
package io.elbevia.sdk.core.internal;

/**
 * Accessor for the default [WTConfig].
 */
public abstract class ConfigProvider {

    public static WTConfig getDefaultConfig() {
        return WTConfig.DEFAULT;
    }
}
