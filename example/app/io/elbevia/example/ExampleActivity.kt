/*
 * A small app screen using the SDK as its users would: it starts the SDK with the app's token and
 * secret, listens for deep links, tracks an event, a revenue event and a screen, and hands over
 * its push token.
 */
package io.elbevia.example

import android.app.Activity
import android.os.Bundle
import android.util.Log
import io.elbevia.sdk.core.ElbeVia
import io.elbevia.sdk.core.models.RevenueCurrency
import io.elbevia.sdk.core.models.WTEvent
import io.elbevia.sdk.core.models.WTInitialConfig
import io.elbevia.sdk.core.models.WTParam
import io.elbevia.sdk.core.models.WTScreen
import io.elbevia.sdk.core.models.WTScreenType

class ExampleActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ElbeVia.initialize(
            applicationContext,
            WTInitialConfig(appToken = APP_TOKEN, clientSecret = CLIENT_SECRET)
        )
        ElbeVia.setOnDeeplinkListener { intent, isDeferred ->
            Log.i(TAG, "Deep link ${intent.data} (deferred: $isDeferred)")
        }

        ElbeVia.trackEvent(WTEvent.defaultEvent("signup", mapOf("plan" to WTParam("free"))))
        ElbeVia.trackEvent(WTEvent.revenueEvent("purchase", RevenueCurrency.EUR, 4.99, mapOf("item" to WTParam("coffee"))))
        ElbeVia.trackScreen(WTScreen("Home", WTScreenType.PAGE, "Home screen", "manual"))
        ElbeVia.setFCMToken("example-push-token")
    }

    companion object {
        private const val TAG = "ElbeViaExample"
        const val APP_TOKEN = "demo-app-token"
        const val CLIENT_SECRET = "demo-client-secret"
    }
}
