/*
 * Tests each built-in plugin end to end over a FakeBridge under Robolectric: each test installs
 * the plugin with startPaired, plays desktop messages with fromDesktop and reads the replies with
 * awaitSent. The tests cover the device icon and serial, listing preferences and writing them with
 * their stored types, dashboard registration and the form callback, debug feedback flows and sends
 * after the bridge disconnects, the update check's caching and version comparison, deeplink
 * listing and opening, and the limits on how many analytics events and log lines are kept.
 */
package io.telvetor.sdk.plugins

import android.content.Context
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import io.telvetor.sdk.FakeBridge
import android.content.Intent
import io.telvetor.sdk.plugins.analytics.TelvetorAnalytics
import io.telvetor.sdk.plugins.analytics.TelvetorAnalyticsPlugin
import io.telvetor.sdk.plugins.dashboard.TelvetorDashboard
import io.telvetor.sdk.plugins.dashboard.telvetorDashboard
import io.telvetor.sdk.plugins.debugfeedback.TelvetorDebugFeedback
import io.telvetor.sdk.plugins.debugfeedback.TelvetorDebugFeedbackPlugin
import io.telvetor.sdk.plugins.deeplinks.TelvetorDeeplinks
import io.telvetor.sdk.plugins.device.TelvetorDevice
import io.telvetor.sdk.plugins.device.TelvetorDevicePlugin
import io.telvetor.sdk.plugins.logs.TelvetorLogs
import io.telvetor.sdk.plugins.logs.TelvetorLogsPlugin
import io.telvetor.sdk.plugins.sharedprefs.TelvetorPreferences
import io.telvetor.sdk.startPaired
import io.telvetor.sdk.update.UpdateChecker
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PluginsTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun deviceAnswersAppIconAsPngAndRegistersSerial() {
        val (telvetor, bridge) = startPaired { install(TelvetorDevice) }
        bridge.fromDesktop("device", "getAppIcon", "")
        // The icon arrives as Base64, and its first two bytes must match the start of the PNG
        // signature.
        val png = Base64.decode(bridge.awaitSent("appIcon"), Base64.DEFAULT)
        assertEquals(listOf(0x89.toByte(), 'P'.code.toByte()), png.take(2))

        telvetor.getPlugin(TelvetorDevicePlugin::class)!!.registerWithSerial("SN-1")
        // registerWithSerial sends the serial wrapped in a JSON object.
        assertEquals("""{"serial":"SN-1"}""", bridge.awaitSent("registerDevice"))
    }

    @Test
    fun preferencesListReadAndSetKeepingTheStoredType() {
        // commit writes synchronously, so the file exists before the plugin lists files on
        // connect.
        context.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putInt("launches", 3).commit()
        val (_, bridge) = startPaired { install(TelvetorPreferences) }
        // The file list is sent on connect without any request.
        assertTrue(bridge.awaitSent("sharedPreferences").contains(""""fileName":"app""""))

        bridge.fromDesktop("sharedPreferences", "setSharedPreferenceValue",
            """{"requestId":"r1","sharedPreferenceName":"app","key":"launches","value":"7"}""")
        assertEquals(
            """{"requestId":"r1","sharedPreferenceName":"app","rows":[{"key":"launches","value":"7"}]}""",
            bridge.awaitSent("sharedPreferenceValue"),
        )
        // The text "7" is stored as an Int again, because launches already held an Int; getInt
        // would otherwise fail.
        assertEquals(7, context.getSharedPreferences("app", Context.MODE_PRIVATE).getInt("launches", 0))

        // A string set takes text in the form "[a, c]" and becomes the set {a, c}, replacing the
        // old {a, b}.
        context.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putStringSet("tags", setOf("a", "b")).commit()
        bridge.fromDesktop("sharedPreferences", "setSharedPreferenceValue",
            """{"requestId":"r2","sharedPreferenceName":"app","key":"tags","value":"[a, c]"}""")
        // Waits for the r2 reply explicitly, because awaitSent would return the earlier r1 reply
        // from the replay.
        runBlocking { withTimeout(5_000) { bridge.sent.first { it.contains("r2") } } }
        assertEquals(setOf("a", "c"), context.getSharedPreferences("app", Context.MODE_PRIVATE).getStringSet("tags", null))
    }

    @Test
    fun dashboardReachesDesktopAndFormSubmissionCallsBack() = runBlocking {
        val (_, bridge) = startPaired { install(TelvetorDashboard) }
        val submitted = CompletableDeferred<Map<String, String>>()
        // This scope runs the dashboard's flows and is cancelled at the end of the test.
        val scope = CoroutineScope(Dispatchers.IO)
        scope.telvetorDashboard("main") {
            section("User", flowOf("ann")) { name -> row("name", name) }
            form("Flags", "Save", { submitted.complete(it) }) { field("beta", "off") }
        }
        val sent = bridge.awaitSent("registerDashboard")
        assertTrue(sent, sent.contains(""""value":"ann"""") && sent.contains(""""submitText":"Save""""))

        // The desktop addresses the plugin as "Dashboard" and chooses the form by dashboard id and
        // form name.
        bridge.fromDesktop("Dashboard", "submitForm", """{"dashboardId":"main","formName":"Flags","values":{"beta":"on"}}""")
        assertEquals(mapOf("beta" to "on"), withTimeout(5_000) { submitted.await() })
        scope.cancel()
    }

    @Test
    fun debugFeedbackFeedsFlowsAndAwaitSendsFailWhenUnpaired() = runBlocking {
        val (telvetor, bridge) = startPaired { install(TelvetorDebugFeedback) }
        val plugin = telvetor.getPlugin(TelvetorDebugFeedbackPlugin::class)!!

        bridge.fromDesktop("debugFeedback", "taskDetail", """{"status":"DONE","log":"ok"}""")
        bridge.fromDesktop("debugFeedback", "policyUpdate", """{"categories":{}}""")
        // The task detail's log field is read back, and the policy update is passed on as its raw
        // body text.
        assertEquals("ok", withTimeout(5_000) { plugin.taskDetail.first { it != null } }!!.log)
        assertEquals("""{"categories":{}}""", withTimeout(5_000) { plugin.policyUpdates.first() })

        plugin.sendStartTaskAwait("t1", """{"description":"x"}""")
        assertEquals("""{"description":"x"}""", bridge.awaitSent("startTask"))
        bridge.connected = false
        // Once the bridge reports disconnected, the awaiting send must fail.
        assertTrue(runCatching { plugin.sendCompleteTaskAwait("t1") }.isFailure)
    }

    @Test
    fun updateCheckerReportsOnlyANewerVersionAndFetchesOnce() = runBlocking {
        // reset makes the next check fetch again.
        UpdateChecker.reset()
        var fetches = 0
        val json = """{"sdk":{"android":{"latest":"1.10.0","changelog":"fixes"}}}"""
        val update = UpdateChecker.checkForUpdate("1.9.3") { fetches++; json }
        // 1.10.0 counts as newer than 1.9.3 because the parts compare as numbers (10 is greater
        // than 9), whereas text order would put "1.10.0" first.
        assertEquals("1.10.0", update!!.latestVersion)
        UpdateChecker.checkForUpdate("1.9.3") { fetches++; json }
        // The second check reuses the first result, so the fetcher runs only once.
        assertEquals(1, fetches)

        UpdateChecker.reset()
        // After a reset, 1.10 is treated as no older than 1.10.0, so no update is reported.
        assertNull(UpdateChecker.checkForUpdate("1.10") { json })
    }

    @Test
    fun deeplinksAreListedOnConnectAndOpenedOnRequest() {
        val (_, bridge) = startPaired {
            install(TelvetorDeeplinks) {
                deeplink("app://item/{id}", label = "Item") { param("id", listOf("1", "2")) }
            }
        }
        val listed = bridge.awaitSent("deeplinks")
        // The listed link keeps the {id} placeholder unfilled.
        assertTrue(listed, listed.contains(""""link":"app://item/{id}"""") && listed.contains(""""autoComplete":["1","2"]"""))

        // The desktop sends the already filled URI as a plain text body.
        bridge.fromDesktop("deeplinks", "openDeeplink", "app://item/2")
        val opened = runBlocking {
            withTimeout(5_000) {
                var intent: Intent? = null
                // Polls every 20 ms until the plugin has started an activity, for up to five
                // seconds.
                while (intent == null) { intent = shadowOf(android.app.Application::class.java.cast(context)).nextStartedActivity; kotlinx.coroutines.delay(20) }
                intent
            }
        }
        assertEquals(Intent.ACTION_VIEW to "app://item/2", opened.action to opened.dataString)
    }

    @Test
    fun analyticsAndLogsKeepOnlyTheirMostRecentEntries() {
        val (telvetor, _) = startPaired {
            install(TelvetorAnalytics) { maxEvents = 2 }
            install(TelvetorLogs) { maxLines = 2 }
        }
        val analytics = telvetor.getPlugin(TelvetorAnalyticsPlugin::class)!!
        listOf("open", "tap", "close").forEach { analytics.logEvent(it, mapOf("screen" to "home")) }
        // With the limit set to 2, the oldest event, open, is dropped, and the snapshot keeps tap
        // and close in order.
        assertEquals(listOf("tap", "close"), Regex(""""name":"(\w+)"""").findAll(analytics.snapshot()).map { it.groupValues[1] }.toList())

        val logs = telvetor.getPlugin(TelvetorLogsPlugin::class)!!
        listOf("a", "b", "c").forEach(logs::log)
        // The same limit applies to logs: a is dropped, and b and c remain, oldest first.
        assertEquals(listOf("b", "c"), logs.recentLines())
    }
}
