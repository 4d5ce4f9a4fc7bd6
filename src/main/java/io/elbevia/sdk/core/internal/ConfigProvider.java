/*
 * Static accessor that returns the shared RemoteConfig.DEFAULT reference rather than a new object.
 */
package io.elbevia.sdk.core.internal;

/**
 * Accessor for the default [RemoteConfig].
 */
public abstract class ConfigProvider {

    public static WTConfig getDefaultConfig() {
        return WTConfig.DEFAULT;
    }
}
