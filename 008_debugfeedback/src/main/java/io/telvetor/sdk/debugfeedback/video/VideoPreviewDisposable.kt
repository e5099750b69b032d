/*
 * Lets a Compose DisposableEffect release the wrapped ExoPlayer when the effect leaves composition
 * or restarts.
 */
package io.telvetor.sdk.debugfeedback.video

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class VideoPreviewDisposable(private val exoPlayer: ExoPlayer) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.release()
    }
}
