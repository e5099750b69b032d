/*
 * Tests the video report under Robolectric. A recording is started and stopped from the bubble's
 * menu, marked twice during playback and sent to the paired desktop, both with and without a
 * running DraftApi. recordStopAndMarkTwice plays the system's part by hand. It feeds the recorder
 * screen a projection token from projectionConsent, builds the recording service from the intent
 * the screen queued, and writes tenSecondMp4 to the service's output path. It also moves the main
 * looper's clock forward for the bubble's counter and for the player. Activities and services are
 * taken from the app's shadow queues and built here, because Robolectric only records their
 * starts. startTaskBody checks each sent task for a video and two mark positions.
 */
package io.telvetor.example

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.media.projection.IMediaProjection
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.geometry.Offset
import io.telvetor.sdk.debugfeedback.overlay.BaseBubbleService
import io.telvetor.sdk.debugfeedback.overlay.FloatingBubbleService
import io.telvetor.stubs.desktop.DraftApi
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The video report from the bubble's Record item to the desktop, with and without its draft service. */
@RunWith(RobolectricTestRunner::class)
class VideoReportTest {
    @get:Rule val tmp = TemporaryFolder()
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun recordedVideoWithAnAnnotatedFrameReachesTheDesktop() {
        // The draft service runs only for this test and is stopped in finally, so it is shut down
        // even when an assertion fails.
        val drafts = DraftApi(9024, tmp.newFolder())
        drafts.start()
        try {
            PairedExample(tmp.newFolder()).use { example ->
                example.pairThroughRoomCodeScreen(compose)
                recordStopAndMarkTwice(example)
                compose.onNodeWithText("Prepare →").performScrollTo().performClick()
                // The stand-in extracts one frame per mark: the second is left out, the first annotated.
                example.waitFor("frames") { runCatching { compose.onNodeWithContentDescription("frame-0", substring = true).assertExists() }.getOrNull() }
                // Index 1 is the second frame's ✓, which is why screenshot_1.jpg must be absent
                // below.
                compose.onAllNodesWithText("✓")[1].performClick()
                compose.onNodeWithContentDescription("frame-0", substring = true).performClick()
                // Selects the rectangle tool; the check below expects exactly one rect annotation.
                compose.onNodeWithText("▭").performClick()
                // The last root is taken as the frame editor. A drag from 60 px up and left of its
                // centre to 60 px down and right draws a 120 × 120 box.
                compose.onAllNodes(isRoot()).onLast()
                    .performTouchInput { swipe(center - Offset(60f, 60f), center + Offset(60f, 60f)) }
                // This Send leaves the frame editor; the description then goes into the last text
                // field and is sent with the report's own Send.
                compose.onNodeWithText("Send").performClick()
                compose.onAllNodes(hasSetTextAction()).onLast().performScrollTo().performTextInput("The list jumps")
                compose.onNodeWithText("Send").performScrollTo().performClick()

                val task = startTaskBody(example)
                assertEquals("The list jumps", task["descriptionText"]!!.jsonPrimitive.content)
                // Only the first frame was annotated, so exactly one annotation, a rect, is sent.
                assertEquals("rect", task["annotations"]!!.jsonArray.single().jsonObject["type"]!!.jsonPrimitive.content)
                example.awaitDesktop { it.contains("\"remotePath\":\"screenshot.jpg\"") }
                assertTrue(example.desktopOutput.none { it.contains("screenshot_1.jpg") })
                example.awaitDesktop { it.contains("\"remotePath\":\"video.mp4\"") }
                example.awaitDesktop { it.contains("completeTask") }
            }
        } finally {
            drafts.stop()
        }
    }

    @Test
    fun withoutTheDraftServiceTheVideoGoesDirectlyWithItsMarkers() {
        // No DraftApi is started here, so Prepare → sends the video directly; startTaskBody still
        // checks hasVideo and the two marks.
        PairedExample(tmp.newFolder()).use { example ->
            example.pairThroughRoomCodeScreen(compose)
            recordStopAndMarkTwice(example)
            compose.onNodeWithText("Prepare →").performScrollTo().performClick()

            startTaskBody(example)
            example.awaitDesktop { it.contains("\"remotePath\":\"video.mp4\"") }
            example.awaitDesktop { it.contains("completeTask") }
        }
    }

    @Test
    fun theBubbleHearsARecordingErrorAfterTheRecorderScreenIsGone() {
        PairedExample(tmp.newFolder(), relayPort = 0).use { example ->
            val bubble = bubble(example)
            tapBubbleMenu(bubble.get(), "Record")
            val recorder = startedActivity(example)
            // The recorder asks for screen-capture consent with startActivityForResult, and the
            // shadow keeps that request.
            val consent = shadowOf(recorder.get()).nextStartedActivityForResult
            // A consent result without a projection token: the service cannot record.
            shadowOf(recorder.get()).receiveResult(consent.intent, Activity.RESULT_OK, Intent())
            // The recorder screen is destroyed before the service runs, so a recording error can
            // only reach the bubble.
            recorder.pause().stop().destroy()
            // The intent the recorder queued for the recording service; the service's class is
            // read from its component.
            val start = shadowOf(example.app).nextStartedService
            Robolectric.buildService(serviceClass(start), start).create().startCommand(0, 1)
            // Runs what the failing service posted to the main thread before the menu is checked.
            shadowOf(Looper.getMainLooper()).idle()

            // Reopens the menu. A Record entry there means the bubble has left its recording state
            // after the error.
            bubble.get().onStartCommand(Intent().setAction(BaseBubbleService.ACTION_OPEN_MENU), 0, 2)
            assertTrue(bubbleLabel(bubble.get(), "Record") != null)
            bubble.destroy()
        }
    }

    /**
     * Record from the bubble with the consent granted, the recording running in its service, Stop
     * from the bubble, then two marks a second apart while the recording plays back.
     */
    private fun recordStopAndMarkTwice(example: PairedExample) {
        val app = example.app
        val bubble = bubble(example)
        tapBubbleMenu(bubble.get(), "Record")
        val recorder = startedActivity(example)
        val consent = shadowOf(recorder.get()).nextStartedActivityForResult
        shadowOf(recorder.get()).receiveResult(consent.intent, Activity.RESULT_OK, projectionConsent())
        // It hands the recording to the service and finishes; the system then destroys it.
        assertTrue(recorder.get().isFinishing)
        recorder.pause().stop().destroy()
        // The recording service's start intent; its outputPath extra names the file that is filled
        // below.
        val start = shadowOf(app).nextStartedService
        // Kept as a controller so that the stop intent can later reach this same service instance.
        val recording = Robolectric.buildService(serviceClass(start), start).create().startCommand(0, 1)
        // What the device's MediaRecorder would have written: a ten-second mp4.
        File(start.getStringExtra("outputPath")!!).writeBytes(tenSecondMp4())
        // The bubble counts the seconds of the running recording.
        example.waitFor("recording seconds") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); bubbleLabel(bubble.get(), "0:02") }

        // Stop opens a screen and starts the service again; both are taken from the queues, the
        // activity first.
        tapBubbleMenu(bubble.get(), "Stop")
        startedActivity(example)
        val stop = shadowOf(app).nextStartedService
        // withIntent replaces the controller's intent, and startCommand(0, 2) delivers it as a
        // second start to the running service.
        recording.withIntent(stop).startCommand(0, 2)

        compose.onNodeWithText("Play").performScrollTo().performClick()
        // The player's thread runs on the device clock: let it move while waiting.
        example.waitFor("playback") {
            // Each poll moves the main looper's clock by 250 ms, so the player's timed work can
            // run before the Pause label is looked for.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            compose.onAllNodesWithText("Pause").fetchSemanticsNodes().firstOrNull()
        }
        // Each mark follows one more second of clock, so the two mark positions lie about a second
        // apart.
        repeat(2) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            compose.onNodeWithText("Mark +").performScrollTo().performClick()
        }
        // The counter shows two marks out of 8.
        compose.onNodeWithText("Mark key moments (2/8)").assertExists()
        bubble.destroy()
    }

    /** The startTask body the desktop printed, checked for the video and the two marks. */
    private fun startTaskBody(example: PairedExample): JsonObject {
        // The first desktop line naming startTask; its message carries the body as a string, which
        // is parsed again below.
        val line = example.awaitDesktop { it.contains("\"method\":\"startTask\"") }
        val message = Json.parseToJsonElement(line.removePrefix("message: ")).jsonObject
        val body = Json.parseToJsonElement(message["body"]!!.jsonPrimitive.content).jsonObject
        assertEquals("true", body["hasVideo"]!!.jsonPrimitive.content)
        // Counts the comma-separated parts of the array's text: [1000,2000] splits into two, while
        // an empty array or a missing key gives one.
        assertEquals(2, body["keyPositionsMs"].toString().split(",").size)
        return body
    }

    /** The bubble the app started, running; what the app started before it is set aside. */
    private fun bubble(example: PairedExample): ServiceController<FloatingBubbleService> {
        // Each nextStarted call removes one queued intent. The loop ends only when both queues are
        // empty in the same pass; Unit is its empty body.
        while (shadowOf(example.app).nextStartedActivity != null || shadowOf(example.app).nextStartedService != null) Unit
        // Created but not started; tapBubbleMenu later sends it commands through onStartCommand
        // directly.
        return Robolectric.buildService(FloatingBubbleService::class.java).create()
    }

    private fun tapBubbleMenu(bubble: FloatingBubbleService, label: String) {
        // Opens the menu through onStartCommand with ACTION_OPEN_MENU; the label must then be
        // present, or !! throws.
        bubble.onStartCommand(Intent(bubble, FloatingBubbleService::class.java).setAction(BaseBubbleService.ACTION_OPEN_MENU), 0, 1)
        bubbleLabel(bubble, label)!!.performClick()
        // Idling runs the work the click posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The bubble menu entry whose label ends in [label], when the menu is open. */
    private fun bubbleLabel(bubble: FloatingBubbleService, label: String): TextView? {
        val windows = Shadow.extract<ShadowWindowManagerImpl>(bubble.getSystemService(WindowManager::class.java)).views
        // A depth-first search of a window's view tree for the first TextView whose text ends in
        // label, so "0:02" also matches a longer text ending in it.
        fun find(v: View): TextView? = when {
            v is TextView && v.text.endsWith(label) -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        // Windows are searched in the order the window manager lists them.
        return windows.firstNotNullOfOrNull(::find)
    }

    private fun startedActivity(example: PairedExample): ActivityController<Activity> {
        // Takes and removes the next queued activity intent, then builds that intent's class and
        // sets it up with the intent.
        val intent = shadowOf(example.app).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
    }

    /**
     * The service class named by the intent's component, as buildService needs.
     */
    @Suppress("UNCHECKED_CAST")
    private fun serviceClass(intent: Intent) = Class.forName(intent.component!!.className) as Class<Service>

    /** The consent dialog's result as the system hands it over: a media projection token. */
    private fun projectionConsent(): Intent {
        // lateinit because the proxy and the binder return each other: the proxy answers with
        // binder, and binder's queryLocalInterface answers with the proxy.
        lateinit var binder: Binder
        // Each IMediaProjection call is answered by its return type alone: the binder for
        // IInterface or IBinder, true for boolean, 0 for int and null otherwise.
        val projection = Proxy.newProxyInstance(IMediaProjection::class.java.classLoader, arrayOf(IMediaProjection::class.java)) { _, method, _ ->
            when (method.returnType) {
                IInterface::class.java, android.os.IBinder::class.java -> binder
                java.lang.Boolean.TYPE -> true
                java.lang.Integer.TYPE -> 0
                else -> null
            }
        }
        binder = object : Binder() {
            // An AIDL asInterface lookup asks queryLocalInterface first, so looking up through
            // this binder yields the proxy itself.
            override fun queryLocalInterface(descriptor: String) = projection as IInterface
        }
        // The binder is stored under the media projection extra key in the result's extras.
        return Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder) })
    }

    /** A ten-second mp4 with one H.264 track of one (empty) sample. */
    private fun tenSecondMp4(): ByteArray {
        // A box is its payload, preceded by a four-byte size that counts the eight header bytes
        // and then by the four-character type.
        fun box(type: String, vararg parts: Any): ByteArray {
            val body = ByteArrayOutputStream().also { out ->
                val d = DataOutputStream(out)
                // Parts are written big-endian by type: byte arrays as they are, strings one byte
                // per character, Int as four bytes, Short as two and Byte as one.
                parts.forEach { p ->
                    when (p) {
                        is ByteArray -> d.write(p)
                        is String -> d.writeBytes(p)
                        is Int -> d.writeInt(p)
                        is Short -> d.writeShort(p.toInt())
                        is Byte -> d.writeByte(p.toInt())
                    }
                }
            }.toByteArray()
            return ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(body.size + 8); writeBytes(type); write(body) } }.toByteArray()
        }
        val matrix = intArrayOf(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000).toTypedArray()
        // ftyp is 8 header bytes plus four 4-byte parts, 24 bytes in all.
        val ftyp = box("ftyp", "isom", 0x200, "isom", "mp42")
        // A function of the chunk offset, which is written as one Int, so moov has the same size
        // whatever the offset. mvhd and mdhd count 1000 units per second, so their 10_000
        // durations are the ten seconds.
        fun moov(chunkOffset: Int) = box(
            "moov",
            box("mvhd", 0, 0, 0, 1000, 10_000, 0x10000, 0x0100.toShort(), ByteArray(10), *matrix, ByteArray(24), 2),
            box(
                "trak",
                box("tkhd", 7, 0, 0, 1, 0, 10_000, ByteArray(8), 0, 0, *matrix, 16 shl 16, 16 shl 16),
                box(
                    "mdia",
                    box("mdhd", 0, 0, 0, 1000, 10_000, 0x55c40000),
                    box("hdlr", 0, 0, "vide", ByteArray(13)),
                    box(
                        "minf",
                        box(
                            "stbl",
                            box(
                                "stsd", 0, 1,
                                box(
                                    "avc1", ByteArray(6), 1.toShort(), ByteArray(16), 16.toShort(), 16.toShort(),
                                    0x480000, 0x480000, 0, 1.toShort(), ByteArray(32), 0x18.toShort(), (-1).toShort(),
                                    box("avcC", 1.toByte(), 0x42.toByte(), 0.toByte(), 0x1e.toByte(), 0xff.toByte(), 0xe0.toByte(), 0.toByte()),
                                ),
                            ),
                            box("stts", 0, 1, 1, 10_000),
                            box("stsc", 0, 1, 1, 1, 1),
                            box("stsz", 0, 0, 1, 4),
                            box("stco", 0, 1, chunkOffset),
                        ),
                    ),
                ),
            ),
        )
        // The sample data starts after ftyp, moov and mdat's own 8-byte header: 24 + moov(0).size
        // + 8.
        val offset = ftyp.size + moov(0).size + 8
        // mdat holds a single zero Int, the 4 bytes of the one sample whose size stsz lists as 4.
        return ftyp + moov(offset) + box("mdat", 0)
    }
}
