/*
 * Flushes earlier queued screens first. It then sends the screen at once if install identifiers
 * exist and the SDK is enabled and running; otherwise it queues the screen once under the pending
 * mutex.
 */
package io.elbevia.sdk.core.internal

import io.elbevia.sdk.core.models.WTScreen
import kotlinx.coroutines.sync.withLock

internal class ScreenRegistrar(private val owner: TrackingResolver, private val screen: WTScreen) {
    suspend fun run() {
        owner.flushPendingScreens()

        if (owner.hasInstallIdentifiers() && owner.preferences.isSdkEnabled && owner.running) {
            owner.submitScreen(screen)
            return
        }

        owner.pendingMutex.withLock {
            if (!owner.pendingScreens.contains(screen)) {
                owner.pendingScreens.add(screen)
            }
        }
    }
}
