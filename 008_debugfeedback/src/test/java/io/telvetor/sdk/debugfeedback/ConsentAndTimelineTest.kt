package io.telvetor.sdk.debugfeedback

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import androidx.test.core.app.ApplicationProvider
import io.telvetor.annotation.report.DEFAULT_REPORT_DATA_POLICY
import io.telvetor.annotation.report.ReportDataCategory
import io.telvetor.sdk.TelvetorFile
import io.telvetor.sdk.core.TelvetorFileSender
import io.telvetor.sdk.core.TelvetorMessageSender
import io.telvetor.sdk.debugfeedback.consent.AndroidConsentStore
import io.telvetor.sdk.debugfeedback.consent.ConsentPolicyBridge
import io.telvetor.sdk.debugfeedback.consent.ConsentSelectionMapper
import io.telvetor.sdk.debugfeedback.consent.ReportPolicyResolver
import io.telvetor.sdk.debugfeedback.recorder.TimelineEvent
import io.telvetor.sdk.model.TelvetorFileInfo
import io.telvetor.sdk.plugins.debugfeedback.TelvetorDebugFeedbackPluginImpl
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConsentAndTimelineTest {

    @Test
    fun seedIsShippedDefaultThenDesktopPolicyThenTheUsersOverride() = runBlocking {
        val store = AndroidConsentStore(ApplicationProvider.getApplicationContext())
        assertEquals(DEFAULT_REPORT_DATA_POLICY, ReportPolicyResolver.resolveSeed(store))

        val plugin = TelvetorDebugFeedbackPluginImpl(
            object : TelvetorMessageSender { override suspend fun send(plugin: String, method: String, body: String) = Unit },
            object : TelvetorFileSender { override suspend fun send(file: TelvetorFile, info: TelvetorFileInfo) = Unit },
            this,
        )
        val bridge = launch { ConsentPolicyBridge.forward(plugin.policyUpdates, store) }
        suspend fun desktopSends(policy: String) { plugin.onMessageReceived("policyUpdate", policy); repeat(3) { yield() } }

        desktopSends("""{"categories":{"SHARED_PREFS":true,"LOGS":true}}""")
        val central = ReportPolicyResolver.resolveSeed(store)
        assertEquals(listOf("SHARED_PREFS", "LOGS"), ConsentSelectionMapper.fromChecks(ConsentSelectionMapper.toChecks(central)).consentCategories)
        desktopSends("not a policy")
        assertEquals(central, ReportPolicyResolver.resolveSeed(store))

        val choice = ConsentSelectionMapper.fromChecks(mapOf(ReportDataCategory.SCREENSHOT to true))
        ReportPolicyResolver.saveOverride(store, choice.override)
        desktopSends("""{"categories":{"NETWORK_BODIES":true}}""")
        assertEquals(choice.override, ReportPolicyResolver.resolveSeed(store))
        bridge.cancel()
    }

    @Test
    fun timelineKeepsItsLatestEventsWithinCountAndAge() {
        var screen = "Home"
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        TelvetorDebugFeedbackSdk.init(activity, DebugFeedbackConfig(screenNameProvider = { screen }, timelineMaxEvents = 3, timelineMaxAgeSeconds = 2))
        val recorder = TelvetorDebugFeedbackSdk.currentTimelineRecorder()!!
        val now = SystemClock.uptimeMillis()
        for (x in 1..5) for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            activity.window.callback.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x.toFloat(), 1f, 0))
        }
        assertEquals(listOf(3, 4, 5), recorder.snapshot().events.map { (it as TimelineEvent.Tap).x })

        screen = "Cart"
        val deadline = System.currentTimeMillis() + 1_500
        while (recorder.snapshot().events.none { it is TimelineEvent.Navigation } && System.currentTimeMillis() < deadline) Thread.sleep(50)
        val events = recorder.snapshot().events
        assertEquals(3, events.size)
        assertEquals(TimelineEvent.Navigation(events.last().tsMs, "Cart", "Home", "Cart"), events.last())

        Thread.sleep(2_100)
        val aged = recorder.snapshot()
        recorder.detach()
        assertTrue(aged.events.isEmpty())
        assertEquals(2_000L, aged.windowMs)
    }
}
