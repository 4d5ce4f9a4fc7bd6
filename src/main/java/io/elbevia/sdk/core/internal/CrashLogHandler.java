/*
 * Logs uncaught coroutine failures through SdkLogger.error and does not propagate them. It is
 * installed in a coroutine context under the key passed to the constructor.
 */
package io.elbevia.sdk.core.internal;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineExceptionHandler;

/**
 * CoroutineExceptionHandler that logs uncaught coroutine exceptions through [SdkLogger]
 * instead of rethrowing them.
 */
public final class CrashLogHandler
        extends AbstractCoroutineContextElement
        implements CoroutineExceptionHandler {

    public void handleException(CoroutineContext coroutineContext, Throwable exception) {
        SdkLogger logger = SdkLogger.Companion.getLogger();
        SdkLogger.Companion.error(
                logger,
                exception.getMessage() != null
                        ? exception.getMessage()
                        : exception.toString(),
                "ElbeVia",
                exception
        );
    }

    /**
     * The key must be CoroutineExceptionHandler.Key for coroutines to find this element as their
     * exception handler.
     */
    public CrashLogHandler(CoroutineExceptionHandler.Key key) {
        super(key);
    }
}
