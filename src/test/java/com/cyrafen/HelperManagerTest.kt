/*
 * Checks HelperManager's double-tap guard against Robolectric's clock, which stands still unless
 * the test moves it.
 */
package com.cyrafen

import android.os.SystemClock
import com.cyrafen.helpers.HelperManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HelperManagerTest {
    @Test
    fun secondTapWithin500msIsIgnored() {
        // Moving the clock on first makes the first tap count whatever tap came before it.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        assertFalse(HelperManager.isCrazyTesterClickDetected())
        // 499 ms is still inside the 500 ms window.
        ShadowSystemClock.advanceBy(Duration.ofMillis(499))
        assertTrue(HelperManager.isCrazyTesterClickDetected())
        // The refused tap does not restart the window.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1))
        assertFalse(HelperManager.isCrazyTesterClickDetected())
    }
}
