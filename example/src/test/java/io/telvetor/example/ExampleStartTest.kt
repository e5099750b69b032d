/*
 * Starts the example app under Robolectric and checks what Telvetor.start does, both with its
 * defaults and with two opt-outs. It checks which listed plugins get installed, whether the
 * floating bubble service starts, whether a dynamic shortcut is registered, and what happens
 * without the overlay permission. Each test begins from a forgotten SDK, so every start runs
 * afresh.
 */
package io.telvetor.example

import android.app.Activity
import android.content.pm.ShortcutManager
import io.telvetor.sdk.OverlayMode
import io.telvetor.sdk.Telvetor
import io.telvetor.sdk.TelvetorPlugin
import io.telvetor.sdk.crashreporter.TelvetorCrashReporterPlugin
import io.telvetor.sdk.database.core.TelvetorDatabasePlugin
import io.telvetor.sdk.debugfeedback.overlay.FloatingBubbleService
import io.telvetor.sdk.network.core.TelvetorNetworkPlugin
import io.telvetor.sdk.plugins.analytics.TelvetorAnalyticsPlugin
import io.telvetor.sdk.plugins.dashboard.TelvetorDashboardPlugin
import io.telvetor.sdk.plugins.debugfeedback.TelvetorDebugFeedbackPlugin
import io.telvetor.sdk.plugins.deeplinks.TelvetorDeeplinksPlugin
import io.telvetor.sdk.plugins.device.TelvetorDevicePlugin
import io.telvetor.sdk.plugins.files.TelvetorFilesPlugin
import io.telvetor.sdk.plugins.logs.TelvetorLogsPlugin
import io.telvetor.sdk.plugins.performance.TelvetorPerformancePlugin
import io.telvetor.sdk.plugins.sharedprefs.TelvetorPreferencesPlugin
import io.telvetor.sdk.start
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import kotlin.reflect.KClass

/** Every plugin `Telvetor.start` installs by default. */
val startedPlugins: List<KClass<out TelvetorPlugin>> = listOf(
    TelvetorDebugFeedbackPlugin::class, TelvetorAnalyticsPlugin::class, TelvetorCrashReporterPlugin::class,
    TelvetorDevicePlugin::class, TelvetorNetworkPlugin::class, TelvetorDeeplinksPlugin::class,
    TelvetorDatabasePlugin::class, TelvetorLogsPlugin::class, TelvetorFilesPlugin::class,
    TelvetorPreferencesPlugin::class, TelvetorDashboardPlugin::class, TelvetorPerformancePlugin::class,
)

@RunWith(RobolectricTestRunner::class)
class ExampleStartTest {
    // Clears the SDK singleton, so each test's start builds a new instance instead of reusing the
    // previous one.
    @Before
    fun newProcess() = forgetStartedSdk()

    @Test
    fun exampleStartsEveryPluginTheBubbleAndTheShortcut() {
        ShadowSettings.setCanDrawOverlays(true)
        // setup() takes the activity through onCreate, where MainActivity calls Telvetor.start.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val telvetor = Telvetor.instance!!
        // Filtering for missing plugins and comparing the result with an empty list makes a
        // failure name the plugins that were not installed.
        assertEquals(emptyList<KClass<*>>(), startedPlugins.filter { telvetor.getPlugin(it) == null })
        assertEquals(FloatingBubbleService::class.java.name, shadowOf(activity.application).nextStartedService.component?.className)
        // Exactly one dynamic shortcut is expected.
        assertEquals(1, activity.getSystemService(ShortcutManager::class.java)!!.dynamicShortcuts.size)
    }

    @Test
    fun withoutDebugFeedbackOrOverlayNeitherBubbleNorShortcut() {
        ShadowSettings.setCanDrawOverlays(true)
        // Either configuration alone must be enough to suppress both the bubble and the shortcut.
        for (configure in listOf<io.telvetor.sdk.TelvetorStartConfig.() -> Unit>({ debugFeedback = false }, { overlay = OverlayMode.NONE })) {
            // The reset happens inside the loop, so the second configuration does not see the SDK
            // the first one started.
            forgetStartedSdk()
            // A plain Activity, so the only start is the configured one below and not
            // MainActivity's default.
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            Telvetor.start(activity, configure)
            assertNull(shadowOf(activity.application).nextStartedService)
            assertTrue(activity.getSystemService(ShortcutManager::class.java)!!.dynamicShortcuts.isEmpty())
        }
    }

    @Test
    fun withoutOverlayPermissionTheBubbleWaitsForTheUser() {
        // With drawing over other apps refused, the start must not launch the bubble; instead it
        // sends the user to the system's overlay-permission screen.
        ShadowSettings.setCanDrawOverlays(false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(shadowOf(activity.application).nextStartedService)
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivity.action)
    }
}
