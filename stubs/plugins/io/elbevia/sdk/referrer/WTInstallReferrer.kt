/*
 * Stand-in for the maker's optional referrer plug-in (io.elbevia.sdk.referrer), which is served
 * nowhere. Written for this repository from the SDK's calls (internal/ReferrerService.kt): it hands
 * on to the served com.android.installreferrer client, waits for the connection with a timeout,
 * always ends the connection, logs through the given CustomLogger, and returns null when no
 * referrer is available.
 */
package io.elbevia.sdk.referrer

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse
import com.android.installreferrer.api.InstallReferrerStateListener
import io.elbevia.sdk.referrer.utils.CustomLogger
import io.elbevia.sdk.referrer.utils.LogLevel
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

object WTInstallReferrer {
    private const val CONNECT_TIMEOUT_SECONDS = 5L

    /** The store app whose referrer service the client binds to. */
    private const val SOURCE = "com.android.vending"

    /**
     * Blocks until the referrer service answers or the timeout passes, so call it off the main
     * thread (the client delivers its callbacks there). Times are in milliseconds.
     */
    fun getInstallReferrer(context: Context, logger: CustomLogger): WTReferrerInfo? {
        val client = InstallReferrerClient.newBuilder(context).build()
        val response = AtomicInteger(InstallReferrerResponse.SERVICE_DISCONNECTED)
        val finished = CountDownLatch(1)
        try {
            client.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    response.set(responseCode)
                    finished.countDown()
                }

                override fun onInstallReferrerServiceDisconnected() {
                    finished.countDown()
                }
            })
            if (!finished.await(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                logger.log(LogLevel.WARNING, "Install referrer service did not answer within ${CONNECT_TIMEOUT_SECONDS}s", null)
                return null
            }
            if (response.get() != InstallReferrerResponse.OK) {
                logger.log(LogLevel.WARNING, "Install referrer is not available, response code ${response.get()}", null)
                return null
            }
            val details = try {
                client.installReferrer
            } catch (e: Exception) {
                logger.log(LogLevel.ERROR, "Reading the install referrer failed", e)
                return null
            }
            val referrer = details.installReferrer
            if (referrer == null) {
                logger.log(LogLevel.WARNING, "Install referrer service returned no referrer", null)
                return null
            }
            logger.log(LogLevel.DEBUG, "Install referrer received: $referrer", null)
            return WTReferrerInfo(
                referrer = referrer,
                src = SOURCE,
                clickTime = TimeUnit.SECONDS.toMillis(details.referrerClickTimestampSeconds),
                installTime = TimeUnit.SECONDS.toMillis(details.installBeginTimestampSeconds),
            )
        } finally {
            client.endConnection()
        }
    }
}
