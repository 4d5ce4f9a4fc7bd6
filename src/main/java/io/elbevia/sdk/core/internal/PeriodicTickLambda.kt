/*
 * Loops while its scope is active, waiting intervalMillis each time; unless the tracker is paused,
 * it stamps the last active time and adds one interval to the stored active duration.
 */
package io.elbevia.sdk.core.internal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class PeriodicTickLambda(private val owner: AppLifecycleTracker) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        while (scope.isActive) {
            delay(owner.intervalMillis)
            if (!owner.paused) {
                owner.preferenceStore.lastActiveTime = System.currentTimeMillis()
                owner.preferenceStore.activeDuration = owner.preferenceStore.activeDuration.plus(owner.intervalMillis)
            }
        }
    }
}
