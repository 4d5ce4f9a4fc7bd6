/*
 * Checks that calling initialize with an app token made only of spaces is refused. The test resets
 * the SDK first, then confirms it stays uninitialized and that nothing is written under the
 * initial-config preference key.
 */
package io.elbevia.sdk.core

import io.elbevia.sdk.core.internal.PreferenceKey
import io.elbevia.sdk.core.internal.PreferenceStore
import io.elbevia.sdk.core.models.WTInitialConfig
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ElbeViaInitializeTest {

    @Test
    fun blankAppTokenIsRefusedAndSdkStaysUninitialized() {
        SdkTestHost.resetSdk()
        val app = RuntimeEnvironment.getApplication()

        ElbeVia.initialize(app, WTInitialConfig(appToken = "  ", clientSecret = "secret"))

        assertFalse(ElbeVia.isInitialized)
        val stored = PreferenceStore.getInstance(app).preferences
        // The initial config is also absent from preferences, so the refusal happens before
        // anything is stored.
        assertNull(stored.getString(PreferenceKey.INITIAL_CONFIG.key, null))
    }
}
