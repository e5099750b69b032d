/*
 * Fetches a draft frame's bytes, returning the client's Result unchanged.
 */
package io.telvetor.sdk.debugfeedback.video

internal suspend fun fetchFrameResult(
    client: DraftApiClient,
    draftId: String,
    frame: FrameRef,
): Result<ByteArray> = client.fetchFrame(draftId, frame.frameId)
