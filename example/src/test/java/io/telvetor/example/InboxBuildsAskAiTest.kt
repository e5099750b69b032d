package io.telvetor.example

import android.app.Activity
import android.graphics.Bitmap
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import io.telvetor.sdk.Telvetor
import io.telvetor.sdk.TelvetorConnectionState
import io.telvetor.sdk.debugfeedback.internal.AnnotationDto
import io.telvetor.sdk.debugfeedback.internal.AnnotationGeometryDto
import io.telvetor.sdk.debugfeedback.issues.IssuesActivity
import io.telvetor.sdk.debugfeedback.issues.TaskDetailActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream

/** The bubble menu's Issues (with the task detail), Builds and Ask AI screens against the desktop stand-in. */
@RunWith(RobolectricTestRunner::class)
class InboxBuildsAskAiTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * An empty rule, because Robolectric builds the activities and Compose only looks up their
     * nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /** Paired with a desktop on a free port, as a scanned QR code pairs (the room-code screen's Dev relay is a fixed port). */
    private fun paired(block: PairedExample.() -> Unit) = PairedExample(tmp.newFolder(), relayPort = 0).use { ex ->
        Telvetor.instance!!.updateRelay(ex.relayHost, runBlocking { ex.desktop.openRoom() })
        // Port 0 lets the relay pick a free port, and the desktop's room code is handed straight
        // to the SDK; the block runs only after the SDK reports Connected.
        ex.awaitState { it is TelvetorConnectionState.Connected }
        ex.awaitDesktop { it.contains("joined") || it.contains("app") }
        // use then closes the SDK link, the desktop and the relay, even when the block throws.
        ex.block()
    }

    /**
     * Polls until a node with the text exists, as a substring match if asked, and returns it for
     * chaining; a failing assertExists becomes null, so waitFor keeps polling.
     */
    private fun PairedExample.shows(text: String, substring: Boolean = false) =
        waitFor(text) { runCatching { compose.onNodeWithText(text, substring).assertExists() }.getOrNull() }

    private fun PairedExample.click(text: String) = shows(text).performClick()

    /** The [n]th desktop line holding [part], waiting for it. */
    private fun PairedExample.desktopLine(part: String, n: Int = 0) =
        waitFor(part) { desktopOutput.filter { it.contains(part) }.getOrNull(n) }

    /** Opens one of 008's internal activities, as the bubble menu does. */
    @Suppress("UNCHECKED_CAST")
    private fun open(name: String) =
        Robolectric.buildActivity(Class.forName("io.telvetor.sdk.debugfeedback.$name") as Class<Activity>).setup()

    /** A screenshot report saved as the screenshot flow saves it (the repository is internal to 008). */
    private fun saveReport(id: String, description: String, annotations: List<AnnotationDto> = emptyList()) {
        // An empty 200×100 bitmap, compressed to JPEG at quality 90, gives the report a real
        // image.
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The repository is a Kotlin object, so its instance sits in the static INSTANCE field.
        // The parameter types must match saveScreenshot exactly, with the time as a primitive
        // long, or getMethod throws NoSuchMethodException.
        val repo = Class.forName("io.telvetor.sdk.debugfeedback.issues.BugReportRepository")
        repo.getMethod("saveScreenshot", String::class.java, ByteArray::class.java, String::class.java, Long::class.javaPrimitiveType, List::class.java)
            .invoke(repo.getField("INSTANCE").get(null), id, jpeg.toByteArray(), description, System.currentTimeMillis(), annotations)
    }

    @Test
    fun inboxListsAReportResendsItAndDeletesIt() = paired {
        saveReport("task-1", "Login button overlaps")
        Robolectric.buildActivity(IssuesActivity::class.java).setup()
        shows("Login button overlaps")
        shows("On device")

        // The desktop must receive startTask and then completeTask before the row reads Sent.
        click("Send to Desktop")
        desktopLine("\"method\":\"startTask\"")
        desktopLine("\"method\":\"completeTask\"")
        shows("Sent")

        click("Delete")
        // Deleting the only report leaves the empty-list text.
        shows("No issues yet")
    }

    @Test
    fun taskDetailShowsTheBakedScreenshotThenTheInspectorsDetailAndInstalls() = paired {
        // One labelled rectangle annotation; its label must appear on the detail screen.
        val rect = AnnotationDto(type = "rect", label = "Misaligned", color = "#FF0000", geometry = AnnotationGeometryDto(true, 0.1f, 0.1f, 0.5f, 0.5f))
        saveReport("task-2", "Header cut off", listOf(rect))
        Robolectric.buildActivity(IssuesActivity::class.java).setup()
        click("Header cut off")
        // Robolectric records the intent the click started instead of launching it, so the detail
        // activity is built from that intent.
        Robolectric.buildActivity(TaskDetailActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        waitFor("screenshot") { runCatching { compose.onNodeWithContentDescription("Screenshot").assertExists() }.getOrNull() }
        shows("Misaligned")
        // Opening the detail screen asks the desktop for the task's detail.
        desktopLine("requestTaskDetail")

        // The desktop replies with a build-verifying status; the screen must show its stage labels
        // and the build log.
        desktop.send("""{"plugin":"debugFeedback","method":"taskDetail","body":{"taskId":"task-2","status":"BUILD_VERIFYING","description":"Padding fixed","diffSummary":"1 file","log":"assembleDebug OK"}}""")
        shows("В работе")
        shows("Сборка")
        shows("assembleDebug OK")
        // The button may lie below the visible area, so the test scrolls to it before clicking.
        shows("Install").performScrollTo().performClick()
        assertTrue(desktopLine("installTask").contains("task-2"))

        // Finished work shows every stage done.
        desktop.send("""{"plugin":"debugFeedback","method":"taskDetail","body":{"taskId":"task-2","status":"MERGED","description":"Padding fixed"}}""")
        // takeIf returns null until exactly four ● marks exist, so waitFor keeps polling; with
        // MERGED, every stage is shown as done.
        waitFor<Int>("four done stages") { compose.onAllNodesWithText("●").fetchSemanticsNodes().size.takeIf { it == 4 } }
    }

    @Test
    fun buildsListsTheDesktopsBuildsShowsADetailAndRequestsAnApk() = paired {
        // Opened by reflection, because the activity class is internal to the SDK module.
        open("builds.BuildsActivity")
        desktopLine("requestBuilds")
        // The raw string is split over several lines for reading; removing the newlines sends it
        // as one line.
        desktop.send("""{"plugin":"debugFeedback","method":"buildsResponse","body":{"builds":[
            {"id":"b1","title":"Fix login","timestamp":"10:00","branch":"main","status":"SUCCESS","preview":""},
            {"id":"b2","title":"New header","timestamp":"11:00","branch":"feature/header","status":"SUCCESS","preview":""}]}}""".replace("\n", ""))
        shows("New header")
        click("Fix login")
        // The click asks the desktop for the chosen build's detail by its id.
        assertTrue(desktopLine("requestBuildDetail").contains("b1"))

        desktop.send("""{"plugin":"debugFeedback","method":"buildDetailResponse","body":{"id":"b1","title":"Fix login","timestamp":"10:00","branch":"main","status":"SUCCESS","changelog":"Login fixed","commitHash":"abc1234","duration":"2m 10s"}}""")
        shows("Login fixed")
        shows("abc1234")
        shows("2m 10s")
        click("Build APK")
        // Build APK must request the APK for that same build.
        assertTrue(desktopLine("requestBuildApk").contains("b1"))
    }

    @Test
    fun askAiSendsPersonaAndBranchAndShowsTheStreamedAnswerOrTheError() = paired {
        open("internal.askai.AskAiActivity")
        desktopLine("requestBranches")
        // The reply lists two branches, with main as the default.
        desktop.send("""{"plugin":"debugFeedback","method":"branches","body":{"branches":["main","feature/login"],"default":"main"}}""")
        click("feature/login")
        click("PM")
        click("Screenshot")
        compose.onNode(hasSetTextAction()).performTextInput("Why is login slow?")
        click("Send")

        // The ask payload appears with escaped quotes inside the desktop line, so they are
        // unescaped before matching.
        val ask = desktopLine("\"method\":\"ask\"").replace("\\\"", "\"")
        // The persona picked as PM arrives as pm, and the attached screenshot arrives as Base64
        // image text, checked only by its first characters.
        listOf("\"question\":\"Why is login slow?\"", "\"persona\":\"pm\"", "\"branch\":\"feature/login\"", "\"imageBase64\":\"iVBOR")
            .forEach { assertTrue(it, ask.contains(it)) }
        // The answer must reuse the request id the app generated, or the screen would not match it
        // to the question.
        val id = Regex("\"requestId\":\"([^\"]+)\"").find(ask)!!.groupValues[1]
        desktop.send("""{"plugin":"debugFeedback","method":"askChunk","body":{"requestId":"$id","delta":"The **token** "}}""")
        desktop.send("""{"plugin":"debugFeedback","method":"askChunk","body":{"requestId":"$id","delta":"refresh is `slow`."}}""")
        desktop.send("""{"plugin":"debugFeedback","method":"askAnswer","body":{"requestId":"$id"}}""")
        // The two chunks are joined, and the Markdown markers do not appear as text.
        shows("The token refresh is slow.")

        click("Send")
        // The second ask is the second matching line. \W+ skips the escaped quote and colon, so no
        // unescaping is needed, and the id must be 36 hex digits and dashes.
        val second = Regex("requestId\\W+([0-9a-f-]{36})").find(desktopLine("\"method\":\"ask\"", 1))!!.groupValues[1]
        desktop.send("""{"plugin":"debugFeedback","method":"askAnswer","body":{"requestId":"$second","error":"model offline"}}""")
        // An answer that carries error is shown with an Error: prefix.
        shows("Error: model offline")
    }
}
