/*
 * Returns the app set ID paired with the provider's scope name, or null when AppSet is unavailable
 * or any step throws. Tasks.await blocks until the task completes and throws on the main thread,
 * where the catch turns that into null.
 */
package io.elbevia.sdk.core.internal

import com.google.android.gms.appset.AppSet
import com.google.android.gms.appset.AppSetIdInfo
import com.google.android.gms.tasks.Tasks

internal class AppSetIdFetcher(private val provider: AdIdentifierManager) {

  suspend fun fetch(): Pair<String?, String?>? {

    return try {

      if (provider.isAppSetAvailable().not()) {

        WTLogger.warn("AppSet is not available")

        return null
      }

      val client = AppSet.getClient(provider.context)
      val result: AppSetIdInfo = Tasks.await(client.appSetIdInfo)

      result.id to provider.getAppSetScopeName(result)
    } catch (e: Throwable) {

      provider.logger.error("Failed to get AppSet ID: $e", throwable = e)
      null
    }
  }
}
