/*
 * Stand-in for the desktop's draft API that the SDK's `video/DraftApiClient` calls on
 * 127.0.0.1:9024:
 * - `POST /draft` (multipart: `timestamps` = JSON array of ms, `video` = mp4 file) keeps the video
 *   under the save folder and answers `{"draftId","frames","transcript","durationMs"}` with one
 *   plain (black PNG) frame per timestamp, an empty transcript and the mp4's `mvhd` duration
 *   (0 when it has none);
 * - `GET /drafts/{id}/frame/{fid}` returns that frame's bytes;
 * - `DELETE /drafts/{id}` discards the draft and its video.
 */
package io.telvetor.stubs.desktop

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.utils.io.toByteArray
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class DraftApi(
    private val port: Int = 9024,
    private val saveDir: File,
    private val print: (String) -> Unit = ::println,
) {
    private class Draft(val video: File, val frames: Map<String, ByteArray>)

    private val drafts = ConcurrentHashMap<String, Draft>()
    private var server: EmbeddedServer<*, *>? = null

    /** Starts listening on 127.0.0.1 and returns the port in use (a free one when the given port is 0). */
    fun start(): Int {
        val server = embeddedServer(CIO, port = port, host = "127.0.0.1") {
            routing {
                post("/draft") {
                    var timestamps = emptyList<Long>()
                    var video = ByteArray(0)
                    var videoName = "video.mp4"
                    call.receiveMultipart(formFieldLimit = Long.MAX_VALUE).forEachPart { part ->
                        if (part is PartData.FormItem && part.name == "timestamps") {
                            timestamps = Json.parseToJsonElement(part.value).jsonArray.map { it.jsonPrimitive.long }
                        } else if (part is PartData.FileItem && part.name == "video") {
                            video = part.provider().toByteArray()
                            videoName = File(part.originalFileName ?: videoName).name
                        }
                        part.dispose()
                    }
                    val id = UUID.randomUUID().toString()
                    val frame = plainFrame()
                    val frames = timestamps.mapIndexed { i, ms -> "frame-$i-${ms}ms.png" to frame }.toMap()
                    val file = File(saveDir.apply { mkdirs() }, "draft-$id-$videoName").apply { writeBytes(video) }
                    drafts[id] = Draft(file, frames)
                    print("draft $id: ${video.size} bytes of video saved to $file, timestamps $timestamps")
                    val body = buildJsonObject {
                        put("draftId", id)
                        putJsonArray("frames") { frames.keys.forEach { add(it) } }
                        put("transcript", "")
                        put("durationMs", runCatching { mp4DurationMs(video) }.getOrDefault(0L))
                    }
                    call.respondText(body.toString(), ContentType.Application.Json)
                }
                get("/drafts/{id}/frame/{fid}") {
                    val frame = drafts[call.parameters["id"]]?.frames?.get(call.parameters["fid"])
                    if (frame == null) call.respond(HttpStatusCode.NotFound, "no such frame")
                    else call.respondBytes(frame, ContentType.Image.PNG)
                }
                delete("/drafts/{id}") {
                    val draft = drafts.remove(call.parameters["id"])
                    draft?.video?.delete()
                    print("draft ${call.parameters["id"]} ${if (draft == null) "unknown" else "discarded"}")
                    call.respond(if (draft == null) HttpStatusCode.NotFound else HttpStatusCode.NoContent)
                }
            }
        }.start(wait = false)
        this.server = server
        return runBlocking { server.engine.resolvedConnectors().first().port }
    }

    fun stop() {
        server?.stop(100, 1_000)
        server = null
    }

    private fun plainFrame(): ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(FRAME_WIDTH, FRAME_HEIGHT, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    /** The movie header's duration in ms, or 0 when the bytes hold no `mvhd` box; throws on a cut-off box. */
    private fun mp4DurationMs(mp4: ByteArray): Long {
        val at = String(mp4, Charsets.ISO_8859_1).indexOf("mvhd")
        if (at < 0) return 0
        val box = ByteBuffer.wrap(mp4, at + 4, mp4.size - at - 4)
        val version = box.get().toInt()
        box.position(box.position() + 3 + if (version == 1) 16 else 8)
        val timescale = box.int.toLong()
        val duration = if (version == 1) box.long else box.int.toLong() and 0xffffffffL
        return if (timescale > 0) duration * 1000 / timescale else 0
    }

    private companion object {
        const val FRAME_WIDTH = 640
        const val FRAME_HEIGHT = 360
    }
}
