package io.telvetor.sdk.debugfeedback

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import io.telvetor.sdk.debugfeedback.internal.askai.Block
import io.telvetor.sdk.debugfeedback.internal.askai.parseBlocks
import io.telvetor.sdk.debugfeedback.recorder.TimelineEvent
import io.telvetor.sdk.debugfeedback.recorder.TimelineRecorder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MendedSlipsTest {

    @Test
    fun italicAfterBoldIsStillMatched() {
        val block = parseBlocks("**bold** and *it*").single() as Block.TextBlock
        val text = block.annotated
        assertEquals("bold and it", text.text)
        val styled = text.spanStyles.associate { text.text.substring(it.start, it.end) to it.item }
        assertEquals(FontWeight.Bold, styled.getValue("bold").fontWeight)
        assertEquals(FontStyle.Italic, styled.getValue("it").fontStyle)
    }

    @Test
    fun tapOnAttachedActivityIsRecordedWithItsScreen() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val recorder = TimelineRecorder(maxEvents = 10, maxAgeSeconds = 60, screenNameProvider = { "Home" })
        recorder.attach(activity)
        val now = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            activity.window.callback.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10f, 20f, 0))
        }
        val snapshot = recorder.snapshot()
        recorder.detach()
        val tap = snapshot.events.filterIsInstance<TimelineEvent.Tap>().single()
        assertEquals("Home", snapshot.screenAtCapture)
        assertEquals(listOf("Home", 10, 20), listOf(tap.screen, tap.x, tap.y))
    }
}
