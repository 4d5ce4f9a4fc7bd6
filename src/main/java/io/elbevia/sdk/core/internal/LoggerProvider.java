/*
 * Returns the single SdkLogger stored in SdkLogger.instance, creating it on first use. The field
 * is checked again under a lock, so two threads that both see null do not both create a logger.
 */
package io.elbevia.sdk.core.internal;

/**
 * Provides the shared [SdkLogger] instance, creating it lazily with double-checked locking.
 */
public final class LoggerProvider {

    public final SdkLogger getLogger(){
        SdkLogger logger;
        if ((logger = SdkLogger.instance) == null) {
            synchronized (this) {
                if ((logger = SdkLogger.instance) == null) {
                    SdkLogger.instance = logger = new SdkLogger();
                }
            }
        }
        return logger;
    }
}
