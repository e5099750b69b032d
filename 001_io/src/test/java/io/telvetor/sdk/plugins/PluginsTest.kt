package io.telvetor.sdk.plugins

import android.content.Context
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import io.telvetor.sdk.FakeBridge
import io.telvetor.sdk.plugins.dashboard.TelvetorDashboard
import io.telvetor.sdk.plugins.dashboard.telvetorDashboard
import io.telvetor.sdk.plugins.debugfeedback.TelvetorDebugFeedback
import io.telvetor.sdk.plugins.debugfeedback.TelvetorDebugFeedbackPlugin
import io.telvetor.sdk.plugins.device.TelvetorDevice
import io.telvetor.sdk.plugins.device.TelvetorDevicePlugin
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

@RunWith(RobolectricTestRunner::class)
class PluginsTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun deviceAnswersAppIconAsPngAndRegistersSerial() {
        val (telvetor, bridge) = startPaired { install(TelvetorDevice) }
        bridge.fromDesktop("device", "getAppIcon", "")
        val png = Base64.decode(bridge.awaitSent("appIcon"), Base64.DEFAULT)
        assertEquals(listOf(0x89.toByte(), 'P'.code.toByte()), png.take(2))

        telvetor.getPlugin(TelvetorDevicePlugin::class)!!.registerWithSerial("SN-1")
        assertEquals("""{"serial":"SN-1"}""", bridge.awaitSent("registerDevice"))
    }

    @Test
    fun preferencesListReadAndSetKeepingTheStoredType() {
        context.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putInt("launches", 3).commit()
        val (_, bridge) = startPaired { install(TelvetorPreferences) }
        assertTrue(bridge.awaitSent("sharedPreferences").contains(""""fileName":"app""""))

        bridge.fromDesktop("sharedPreferences", "setSharedPreferenceValue",
            """{"requestId":"r1","sharedPreferenceName":"app","key":"launches","value":"7"}""")
        assertEquals(
            """{"requestId":"r1","sharedPreferenceName":"app","rows":[{"key":"launches","value":"7"}]}""",
            bridge.awaitSent("sharedPreferenceValue"),
        )
        assertEquals(7, context.getSharedPreferences("app", Context.MODE_PRIVATE).getInt("launches", 0))
    }

    @Test
    fun dashboardReachesDesktopAndFormSubmissionCallsBack() = runBlocking {
        val (_, bridge) = startPaired { install(TelvetorDashboard) }
        val submitted = CompletableDeferred<Map<String, String>>()
        val scope = CoroutineScope(Dispatchers.IO)
        scope.telvetorDashboard("main") {
            section("User", flowOf("ann")) { name -> row("name", name) }
            form("Flags", "Save", { submitted.complete(it) }) { field("beta", "off") }
        }
        val sent = bridge.awaitSent("registerDashboard")
        assertTrue(sent, sent.contains(""""value":"ann"""") && sent.contains(""""submitText":"Save""""))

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
        assertEquals("ok", withTimeout(5_000) { plugin.taskDetail.first { it != null } }!!.log)
        assertEquals("""{"categories":{}}""", withTimeout(5_000) { plugin.policyUpdates.first() })

        plugin.sendStartTaskAwait("t1", """{"description":"x"}""")
        assertEquals("""{"description":"x"}""", bridge.awaitSent("startTask"))
        bridge.connected = false
        assertTrue(runCatching { plugin.sendCompleteTaskAwait("t1") }.isFailure)
    }

    @Test
    fun updateCheckerReportsOnlyANewerVersionAndFetchesOnce() = runBlocking {
        UpdateChecker.reset()
        var fetches = 0
        val json = """{"sdk":{"android":{"latest":"1.10.0","changelog":"fixes"}}}"""
        val update = UpdateChecker.checkForUpdate("1.9.3") { fetches++; json }
        assertEquals("1.10.0", update!!.latestVersion)
        UpdateChecker.checkForUpdate("1.9.3") { fetches++; json }
        assertEquals(1, fetches)

        UpdateChecker.reset()
        assertNull(UpdateChecker.checkForUpdate("1.10") { json })
    }
}
