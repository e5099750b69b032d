/*
 * Uploads two timestamps and a 32-byte mp4 holding only an mvhd box (timescale 1000, duration
 * 4200, so 4200 ms) to the API on a free port, then checks the reply, the second frame's PNG
 * signature, a 204 delete and a later 404.
 */
package io.telvetor.stubs.desktop

import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertArrayEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The draft API as the SDK's DraftApiClient calls it: upload, fetch a frame, discard. */
class DraftApiTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val api by lazy { DraftApi(port = 0, saveDir = tmp.newFolder("drafts")) {} }
    private val base by lazy { "http://127.0.0.1:${api.start()}" }

    @After
    fun tearDown() = api.stop()

    @Test
    fun draftGivesOnePlainFramePerTimestampUntilDiscarded() {
        // An mp4 reduced to its movie header: version 0, timescale 1000, duration 4200.
        val mp4 = ByteBuffer.allocate(32).putInt(32).put("mvhd".toByteArray()).putInt(0)
            .putInt(0).putInt(0).putInt(1000).putInt(4200).array()
        val boundary = "----b"
        val upload = open("POST", "/draft").apply {
            doOutput = true
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            outputStream.use {
                it.write("--$boundary\r\nContent-Disposition: form-data; name=\"timestamps\"\r\n\r\n[1500,3500]\r\n".toByteArray())
                it.write("--$boundary\r\nContent-Disposition: form-data; name=\"video\"; filename=\"v.mp4\"\r\nContent-Type: video/mp4\r\n\r\n".toByteArray())
                it.write(mp4)
                it.write("\r\n--$boundary--\r\n".toByteArray())
            }
        }
        val draft = Json.parseToJsonElement(upload.inputStream.bufferedReader().readText()).jsonObject
        val id = draft["draftId"]!!.jsonPrimitive.content
        val frames = draft["frames"]!!.jsonArray.map { it.jsonPrimitive.content }

        assertEquals(2, frames.size)
        assertEquals("", draft["transcript"]!!.jsonPrimitive.content)
        assertEquals("4200", draft["durationMs"]!!.jsonPrimitive.content)
        val png = open("GET", "/drafts/$id/frame/${frames[1]}").inputStream.readBytes()
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), png.copyOf(4))
        assertEquals(204, open("DELETE", "/drafts/$id").responseCode)
        assertEquals(404, open("GET", "/drafts/$id/frame/${frames[1]}").responseCode)
    }

    private fun open(method: String, path: String) =
        (URL(base + path).openConnection() as HttpURLConnection).apply { requestMethod = method }
}
