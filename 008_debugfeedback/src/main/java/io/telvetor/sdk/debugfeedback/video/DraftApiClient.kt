package io.telvetor.sdk.debugfeedback.video

import io.telvetor.sdk.Telvetor
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * HTTP client for the Telvetor server's draft REST endpoints.
 *
 * ## Endpoints
 *
 * - `POST /draft` — `multipart/form-data` with parts:
 *   - `timestamps` (form field, JSON-array string) — e.g. `[1500,3500]`
 *   - `video` (file, mp4)
 *   Response: `{ "draftId": "...", "frames": [...],
 *                "transcript": "...", "durationMs": ... }`
 *
 * - `GET /drafts/:id/frame/:name` — bytes of the requested frame.
 *
 * - `DELETE /drafts/:id` — discards the draft.
 *
 * The base URL is only available while a [Telvetor] instance exists. Without one,
 * [uploadDraft] and [fetchFrame] return a failure and [cancelDraft] does nothing.
 */
public class DraftApiClient {

    /**
     * Unknown response fields are skipped, so extra server fields do not break decoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    @Serializable
    public data class DraftUploadResponse(
        val draftId: String,
        /** Frame ids the caller can pass to [fetchFrame]. */
        val frames: List<String>,
        val transcript: String,
        val durationMs: Long,
    )

    /**
     * Upload [videoFile] + [userTimestampsMs] to the server and return the
     * resulting draft id, frame list, transcript and duration.
     */
    public suspend fun uploadDraft(
        videoFile: File,
        userTimestampsMs: List<Long>,
    ): Result<DraftUploadResponse> = withContext(Dispatchers.IO) {
        val base = baseUrl()
            ?: return@withContext Result.failure(IllegalStateException("Telvetor not connected — cannot determine server URL"))
        runCatching {
            val boundary = "----TelvetorDraft${System.currentTimeMillis()}"
            val url = URL("$base/draft")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 10_000
                readTimeout = 120_000
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            }

            // The whole multipart body must be written and the stream closed before the response
            // code is read below, since that read completes the request.
            conn.outputStream.buffered().use { out ->
                // `timestamps` form field
                out.write("--$boundary\r\n".toByteArray())
                out.write("Content-Disposition: form-data; name=\"timestamps\"\r\n\r\n".toByteArray())
                // Builds a JSON array by hand, e.g. 1500 and 3500 give "[1500,3500]". An empty
                // list gives "[]".
                val tsJson = "[${userTimestampsMs.joinToString(",")}]"
                out.write(tsJson.toByteArray())
                out.write("\r\n".toByteArray())

                // `video` file field
                out.write("--$boundary\r\n".toByteArray())
                out.write(
                    "Content-Disposition: form-data; name=\"video\"; filename=\"${videoFile.name}\"\r\n".toByteArray(),
                )
                // The blank line after the part headers separates them from the raw file bytes.
                out.write("Content-Type: video/mp4\r\n\r\n".toByteArray())
                videoFile.inputStream().use { input -> input.copyTo(out) }
                out.write("\r\n".toByteArray())

                // The closing boundary, ending in "--", marks the last part. Without it the server
                // cannot tell that the body is complete.
                out.write("--$boundary--\r\n".toByteArray())
            }

            val status = conn.responseCode
            if (status !in 200..299) {
                // The error body may be absent, so the message falls back to the status, e.g.
                // "HTTP 500". The thrown error becomes a failed Result through runCatching.
                val err = conn.errorStream?.bufferedReader()?.readText() ?: "HTTP $status"
                error("Draft upload failed: $err")
            }
            val body = conn.inputStream.bufferedReader().readText()
            json.decodeFromString(DraftUploadResponse.serializer(), body)
        }
    }

    /** Download a single frame by [frameId] (a `frames` entry from [DraftUploadResponse]). */
    public suspend fun fetchFrame(draftId: String, frameId: String): Result<ByteArray> =
        withContext(Dispatchers.IO) {
            val base = baseUrl()
                ?: return@withContext Result.failure(IllegalStateException("Telvetor not connected"))
            runCatching {
                val url = URL("$base/drafts/$draftId/frame/$frameId")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 10_000
                    readTimeout = 30_000
                }
                if (conn.responseCode !in 200..299) {
                    error("Frame fetch failed: HTTP ${conn.responseCode}")
                }
                // The whole frame is read into memory.
                conn.inputStream.use { it.readBytes() }
            }
        }

    /** Ask the server to delete the draft. Best-effort; errors are ignored. */
    public suspend fun cancelDraft(draftId: String): Unit =
        withContext(Dispatchers.IO) {
            // With no instance there is nothing to cancel, so this returns quietly.
            val base = baseUrl() ?: return@withContext
            // Any failure, including a refused connection, is caught and discarded, so cancelling
            // never throws.
            runCatching {
                val url = URL("$base/drafts/$draftId")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "DELETE"
                    connectTimeout = 5_000
                    readTimeout = 5_000
                }
                // Reading the response code is what makes HttpURLConnection actually send the
                // DELETE. Without this line no request would go out.
                conn.responseCode
            }
        }

    /**
     * Base URL of the local server, or null when no [Telvetor] instance exists.
     */
    private fun baseUrl(): String? {
        if (Telvetor.instance == null) return null
        // The port is fixed.
        return "http://127.0.0.1:9024"
    }
}
