/*
 * Tests the screenshot report from the bubble or the in-app FAB, through capture and the
 * annotation screen, to the paired desktop and the on-disk inbox. Each test opens the annotation
 * screen, and then annotateAndSend types a description, draws an arrow, flips consent switches by
 * index and presses Send. Results are read from the desktop's printed lines through body, which
 * waits for the first message naming a method and parses its string-encoded body. They are also
 * read from the bug_reports folder through inboxRow. FabActivity and ShadowComposeBitmap supply
 * the FAB test's host screen and the Bitmap overload its capture calls.
 */
package io.telvetor.example

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ColorSpace
import android.util.DisplayMetrics
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.platform.app.InstrumentationRegistry
import io.telvetor.sdk.OverlayMode
import io.telvetor.sdk.Telvetor
import io.telvetor.sdk.debugfeedback.TelvetorDebugFeedbackSdk
import io.telvetor.sdk.debugfeedback.overlay.AnnotationActivity
import io.telvetor.sdk.debugfeedback.overlay.FloatingBubbleService
import io.telvetor.sdk.plugins.logs.TelvetorLogsPlugin
import io.telvetor.sdk.start
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLegacyBitmap
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File

/** A host screen in FAB mode: it starts the SDK and shows the in-app overlay. */
class FabActivity : ComponentActivity() {
    /**
     * Starts the SDK in FAB overlay mode, then makes the SDK's Overlay the whole screen content;
     * fabReportSendsTheSame finds its Report bug button there.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Telvetor.start(this) { overlay = OverlayMode.FAB }
        setContent { TelvetorDebugFeedbackSdk.Overlay() }
    }
}

/** Legacy Bitmap shadow plus the display-metrics overload Compose's vector cache calls when a capture draws an icon. */
@Implements(Bitmap::class)
class ShadowComposeBitmap : ShadowLegacyBitmap() {
    companion object {
        /**
         * Drops the DisplayMetrics argument and forwards the rest to the five-argument
         * createBitmap.
         */
        @JvmStatic @Implementation
        fun createBitmap(display: DisplayMetrics?, width: Int, height: Int, config: Bitmap.Config, hasAlpha: Boolean, colorSpace: ColorSpace): Bitmap =
            Bitmap.createBitmap(width, height, config, hasAlpha, colorSpace)
    }
}

/** Switch order of the annotation screen's consent section (ReportDataCategory order). */
private const val SHARED_PREFS = 1
/**
 * Both values are indexes into the editor's toggleable nodes in annotateAndSend: index 0 is the
 * first switch, so SHARED_PREFS = 1 is the second and SCREENSHOT = 2 the third.
 */
private const val SCREENSHOT = 2

/** The screenshot report, end to end: bubble or FAB → capture → annotation → desktop and inbox. */
@RunWith(RobolectricTestRunner::class)
// A tall screen leaves the screenshot room above the consent switches (a set width kept
// Robolectric's AlertDialogs from ever idling, so only the height is set).
@Config(qualifiers = "h1000dp")
class ScreenshotReportTest {
    @get:Rule val tmp = TemporaryFolder()
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun bubbleReportWithArrowPrefsAndLogsReachesTheDesktopAndIsMarkedSent() {
        PairedExample(tmp.newFolder()).use { example ->
            example.pairThroughRoomCodeScreen(compose)
            // commit writes synchronously, so the theme entry is stored before the report is
            // built; it is the data expected as prefs.json below.
            example.app.getSharedPreferences("app_settings", 0).edit().putString("theme", "dark").commit()
            // A log line, so that the report has logs to upload as logs.txt.
            Telvetor.instance!!.getPlugin(TelvetorLogsPlugin::class)!!.log("checkout opened")
            // The returned point is the bubble's centre, which is looked for below among the
            // timeline's tap events.
            val tap = example.openScreenshotFromBubble()

            // Flipping the SHARED_PREFS switch turns that category on, which is why it appears in
            // consentCategories below.
            annotateAndSend("Checkout button does nothing", toggle = listOf(SHARED_PREFS))

            val start = example.body("startTask")
            val taskId = start["taskId"]!!.jsonPrimitive.content
            // The arrow's colour tag and its label follow the typed description after a blank
            // line.
            assertTrue(start["descriptionText"]!!.jsonPrimitive.content.startsWith("Checkout button does nothing\n\n[#EF4444] here"))
            assertEquals("android", start["deviceContext"]!!.jsonObject["platform"]!!.jsonPrimitive.content)
            assertEquals(listOf("ANALYTICS", "SHARED_PREFS", "SCREENSHOT", "CRASH", "LOGS"), start["consentCategories"]!!.jsonArray.map { it.jsonPrimitive.content })
            // Each upload shows up as a "file: " line whose remotePath names the file, so there is
            // one wait for each expected name.
            for (name in listOf("screenshot.jpg", "prefs.json", "logs.txt")) example.awaitDesktop { it.startsWith("file: ") && it.contains("\"remotePath\":\"$name\"") }
            val events = example.body("timelineSnapshot")["snapshot"]!!.jsonObject["events"]!!.jsonArray.map { it.jsonObject }
            // Coordinates are compared as strings, so the timeline must record the same integer
            // point that openScreenshotFromBubble tapped.
            assertTrue(events.any { it["kind"]!!.jsonPrimitive.content == "tap" && it["x"]!!.jsonPrimitive.content == "${tap.first}" && it["y"]!!.jsonPrimitive.content == "${tap.second}" })
            assertEquals(taskId, example.body("completeTask")["taskId"]!!.jsonPrimitive.content)
            // The lambda yields null until the inbox row holds sentToDesktop true.
            example.waitFor("report marked sent") { inboxRow(example, taskId)?.takeIf { it.contains("\"sentToDesktop\":true") } }
        }
    }

    @Test
    fun withScreenshotUntickedNoScreenshotIsSentOrKept() {
        PairedExample(tmp.newFolder()).use { example ->
            example.pairThroughRoomCodeScreen(compose)
            example.openScreenshotFromBubble()
            // Flipping the SCREENSHOT switch unticks it, so nothing of the capture may leave the
            // device or stay in the cache.
            annotateAndSend("no picture", toggle = listOf(SCREENSHOT))

            val taskId = example.body("completeTask")["taskId"]!!.jsonPrimitive.content
            assertFalse(example.body("startTask")["hasScreenshot"]!!.jsonPrimitive.content.toBoolean())
            assertTrue(example.desktopOutput.none { it.contains("screenshot.jpg") })
            // No inbox row is expected for this report at all, not merely a row without a
            // screenshot.
            assertEquals(null, inboxRow(example, taskId))
            // The capture's cache file is named after the task id and must be gone as well.
            assertFalse(File(example.app.cacheDir, "telvetor-screenshots/$taskId.jpg").exists())
        }
    }

    @Test
    fun sendingWhileNotPairedKeepsTheReportUnsentAndSaysSo() {
        // The room code screen is never used here, so the report is sent without a pairing.
        PairedExample(tmp.newFolder(), relayPort = 0).use { example ->
            example.openScreenshotFromBubble()
            annotateAndSend("offline", toggle = emptyList())

            // takeIf turns a false toast check into null, so the wait goes on until that toast has
            // been shown.
            example.waitFor("failure toast") { ShadowToast.showedToast("Couldn't deliver to Desktop \u2014 resend from Issues").takeIf { it } }
            val rows = File(example.app.filesDir, "bug_reports").listFiles { f -> f.name.endsWith(".json") }!!
            // Exactly one .json row is in the inbox, and it records that the report was not sent.
            assertEquals(1, rows.size)
            assertTrue(rows[0].readText().contains("\"sentToDesktop\":false"))
        }
    }

    /**
     * The Bitmap shadow is added only for this test, because capturing the FAB screen draws
     * Compose vector icons.
     */
    @Test
    @Config(shadows = [ShadowComposeBitmap::class])
    fun fabReportSendsTheSame() {
        PairedExample(tmp.newFolder()).use { example ->
            val host = Robolectric.buildActivity(FabActivity::class.java).setup().get()
            example.pairThroughRoomCodeScreen(compose)
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(host)
            // The FAB's centre in window coordinates, which are the coordinates a touch dispatched
            // to the decor view uses.
            val fab = compose.onNodeWithContentDescription("Report bug").fetchSemanticsNode().boundsInWindow.center
            tap(host.window.decorView, fab.x, fab.y)

            annotateAndSend("from the fab", toggle = emptyList())

            val start = example.body("startTask")
            assertTrue(start["descriptionText"]!!.jsonPrimitive.content.startsWith("from the fab\n\n[#EF4444] here"))
            example.awaitDesktop { it.startsWith("file: ") && it.contains("\"remotePath\":\"screenshot.jpg\"") }
            val events = example.body("timelineSnapshot")["snapshot"]!!.jsonObject["events"]!!.jsonArray
            assertTrue(events.any { it.jsonObject["kind"]!!.jsonPrimitive.content == "tap" })
            val taskId = example.body("completeTask")["taskId"]!!.jsonPrimitive.content
            example.waitFor("report marked sent") { inboxRow(example, taskId)?.takeIf { it.contains("\"sentToDesktop\":true") } }
        }
    }

    /**
     * Taps the running bubble, picks Screenshot from its menu and opens the annotation screen it
     * launches; returns the tapped point.
     */
    private fun PairedExample.openScreenshotFromBubble(): Pair<Int, Int> {
        // The host is the resumed screen again once the room-code screen is gone.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity)
        // Built with the START action and given start id 1, as a started bubble service would be.
        val service = Robolectric.buildService(FloatingBubbleService::class.java, Intent("io.telvetor.sdk.debugfeedback.overlay.START"))
            .create().startCommand(0, 1).get()
        // The shadow window manager lists the views the service added as windows; the bubble and
        // its menu are among them.
        val windows = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java))
        // Views are matched by their simple class name, and waitFor repeats until one is found.
        val bubble = waitFor("bubble") { windows.views.firstOrNull { it.javaClass.simpleName == "BubbleView" } }
        // getLocationOnScreen fills x and then y; adding half the size gives the centre. For
        // example, a 100 × 100 bubble at (20, 300) is tapped at (70, 350).
        val at = IntArray(2).also { bubble.getLocationOnScreen(it) }
        val x = at[0] + bubble.width / 2
        val y = at[1] + bubble.height / 2
        tap(bubble, x.toFloat(), y.toFloat())
        // The menu is another added window; its Screenshot entry is the first TextView child whose
        // text contains that word.
        val menu = waitFor("menu") { windows.views.firstOrNull { it.javaClass.simpleName == "BubbleMenuView" } as ViewGroup? }
        (0 until menu.childCount).map { menu.getChildAt(it) }.first { it is TextView && it.text.contains("Screenshot") }.performClick()
        // nextStartedActivity removes each intent it returns, so intents for other screens are
        // dropped while waiting for the annotation one.
        val intent = waitFor("annotation screen") {
            shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == AnnotationActivity::class.java.name }
        }
        // Robolectric only records the start, so the annotation screen is built and set up here
        // from that intent.
        Robolectric.buildActivity(AnnotationActivity::class.java, intent).setup()
        return x to y
    }

    /** Types [description], draws a red arrow labelled "here", flips the [toggle]d switches and sends. */
    private fun annotateAndSend(description: String, toggle: List<Int>) {
        // The editor is the dialog with the Send button; the arrow's comment dialog is the one titled so.
        val inEditor = hasAnyAncestor(hasAnyDescendant(hasText("Send")))
        // Waits up to ten seconds for any node showing Send, which means the editor dialog has
        // been composed.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Send")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction() and inEditor).performTextInput(description)
        // The screenshot lies between the tool row and the consent section ("Данные к отчёту").
        val dialog = compose.onNode(isDialog() and hasAnyDescendant(hasText("Send")))
        // The swipe runs in the dialog's own coordinates, so the root-based y is shifted by the
        // dialog's top.
        val top = dialog.fetchSemanticsNode().boundsInRoot.top
        // Halfway between the bottom of Cancel and the top of the consent heading. For example,
        // 200 and 800 with the dialog's top at 50 give y = 450.
        val y = (compose.onNode(hasText("Cancel") and inEditor).fetchSemanticsNode().boundsInRoot.bottom +
            compose.onNodeWithText("Данные к отчёту").fetchSemanticsNode().boundsInRoot.top) / 2 - top
        // A horizontal stroke over the middle 60% of the dialog's width, taking 300 ms, draws the
        // arrow.
        dialog.performTouchInput { swipe(Offset(width * 0.2f, y), Offset(width * 0.8f, y), 300) }
        // The drawn arrow opens its comment dialog, whose text field is found through that
        // dialog's Arrow comment text.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(hasAnyDescendant(hasText("Arrow comment")))).performTextInput("here")
        compose.onNodeWithText("Add").performClick()
        // Each index picks that switch among the editor's toggleable nodes and flips it, so an
        // index listed twice flips the switch back.
        toggle.forEach { compose.onAllNodes(isToggleable() and inEditor)[it].performClick() }
        compose.onNodeWithText("Send").performClick()
    }

    private fun tap(view: View, x: Float, y: Float) {
        // Down and up share one time and one point, which makes a tap with no movement and no
        // hold.
        val now = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
        }
    }

    /** The body of the first [method] message the desktop printed, waiting for it. */
    private fun PairedExample.body(method: String): JsonObject {
        val line = awaitDesktop { it.startsWith("message: ") && it.contains("\"method\":\"$method\"") }
        // The body field is itself a JSON string, so it is read as text and parsed a second time.
        val body = Json.parseToJsonElement(line.removePrefix("message: ")).jsonObject["body"]!!.jsonPrimitive.content
        return Json.parseToJsonElement(body).jsonObject
    }

    /**
     * Null when the task has no row in bug_reports; otherwise the row's raw JSON text.
     */
    private fun inboxRow(example: PairedExample, taskId: String): String? =
        File(example.app.filesDir, "bug_reports/$taskId.json").takeIf { it.exists() }?.readText()
}
