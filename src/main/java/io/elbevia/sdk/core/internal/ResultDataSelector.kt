/*
 * Stateless function object that maps each RequestRecord to its getTimestamp value.
 */
package io.elbevia.sdk.core.internal

private object ResultDataSelector : Function1<RequestRecord,Any?> {
    override operator fun invoke(requestRecord: RequestRecord) = requestRecord.timestamp
}
