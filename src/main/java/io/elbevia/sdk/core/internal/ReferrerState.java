/*
 * Exposes two ReferrerService static fields to other code: the stored referrer info, and whether
 * it has been fetched.
 */
package io.elbevia.sdk.core.internal;

/**
 * Static accessors for state held by [ReferrerService].
 */
public abstract class ReferrerState {

    public static ReferrerInfo getReferrerInfo(){
        return ReferrerService.Companion.getReferrerInfo();
    }

    public static boolean isReferrerFetched(){
        return ReferrerService.Companion.getReferrerFetched();
    }
}
