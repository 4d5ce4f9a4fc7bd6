/*
 * Suspending task that sends one heartbeat through the given HeartbeatManager.
 */
package io.elbevia.sdk.core.internal

private class ManagerContinuation(val heartbeatManager: HeartbeatManager) {

    suspend fun run() {
        heartbeatManager.sendHeartbeat()
    }
}
