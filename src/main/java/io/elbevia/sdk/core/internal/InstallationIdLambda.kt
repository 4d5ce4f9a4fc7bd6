/*
 * Wraps a Firebase Installations ID lookup as a suspend function of a scope, returning null when
 * Firebase is unavailable or the lookup fails.
 */
package io.elbevia.sdk.core.internal

import com.google.android.gms.tasks.Tasks
import com.google.firebase.installations.FirebaseInstallations

import kotlinx.coroutines.CoroutineScope

internal class InstallationIdLambda(private val owner: AdIdentifierManager) : suspend (CoroutineScope) -> String? {
    override suspend fun invoke(scope: CoroutineScope): String? {
        return try {
            if (!AdIdentifierManager.isFirebaseReady()) {
                WTLogger.warn("Firebase Installations is not available")
                return null
            }

            val task = FirebaseInstallations.getInstance().id
            // Blocks the current thread until the task finishes; a failed task throws and is
            // turned into null below.
            Tasks.await(task)
        } catch (e: Throwable) {
            owner.logger.error("Failed to get Firebase Installation Info: $e", e)
            null
        }
    }
}
