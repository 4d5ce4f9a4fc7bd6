/*
 * Each run submits the resolver's package info as one PACKAGE_INFOS request, ignoring the scope it
 * receives.
 */
package io.elbevia.sdk.core.internal

import kotlinx.coroutines.CoroutineScope

internal class PackageInfoSyncLambda(private val owner: TrackingResolver) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        owner.submitRequest(RequestType.PACKAGE_INFOS, owner.packageInfo)
    }
}
