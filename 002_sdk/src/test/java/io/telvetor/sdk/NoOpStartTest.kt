/*
 * Checks that Telvetor.start, even with an overlay and debug feedback enabled, leaves
 * Telvetor.instance null, so nothing is installed.
 */
package io.telvetor.sdk

import android.app.Activity
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NoOpStartTest {
    @Test
    fun releaseStartInstallsNothing() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        Telvetor.start(activity) { overlay = OverlayMode.FAB; debugFeedback { enabled = true } }
        assertNull(Telvetor.instance)
    }
}
