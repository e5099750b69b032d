package io.telvetor.sdk.debugfeedback.video

import android.net.Uri
import android.view.SurfaceView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import io.telvetor.sdk.debugfeedback.internal.Strings
import java.io.File
import java.util.Locale

private val ScreenBackground = Color(0xFF0D1C2E)
private val ScreenAccent = Color(0xFF4AE176)
private val RecordingRed = Color(0xFFD32F2F)

/** Waiting for the microphone permission and the screen-capture consent. */
@Composable
internal fun RequestingScreen() {
    CenteredStatus {
        CircularProgressIndicator(color = ScreenAccent)
        Spacer(Modifier.height(16.dp))
        Text(Strings.requestingPermissions, color = Color.White)
    }
}

/** A recording is running; [onStop] ends it. */
@Composable
internal fun RecordingScreen(onStop: () -> Unit) {
    CenteredStatus {
        Text(Strings.recording, color = Color.White, fontSize = 18.sp)
        Spacer(Modifier.height(24.dp))
        Button(onClick = onStop, colors = ButtonDefaults.buttonColors(containerColor = RecordingRed)) {
            Text(Strings.stop)
        }
    }
}

/** Work in progress (draft upload, sending) described by [message]. */
@Composable
internal fun UploadingScreen(message: String) {
    CenteredStatus {
        CircularProgressIndicator(color = ScreenAccent)
        Spacer(Modifier.height(16.dp))
        Text(message, color = Color.White)
    }
}

/**
 * Plays the recorded [file] so the user can mark key moments: Mark + adds the current playback
 * position (up to [maxMarkers]), each marker can be removed, Prepare hands over to [onDone].
 */
@Composable
internal fun VideoPreviewScreen(
    file: File,
    markers: List<Long>,
    maxMarkers: Int,
    onAddMarker: (Long) -> Unit,
    onRemoveMarker: (Long) -> Unit,
    onDone: () -> Unit,
    onCancel: () -> Unit,
) {
    val context = LocalContext.current
    val player = remember(file) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
            prepare()
        }
    }
    var playing by remember(player) { mutableStateOf(false) }
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                playing = isPlaying
            }
        }
        player.addListener(listener)
        VideoPreviewDisposable(player)
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(ScreenBackground)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 16.dp),
    ) {
        TextButton(onClick = onCancel) { Text(Strings.cancel, color = MutedText) }
        AndroidView(
            factory = { ctx -> SurfaceView(ctx).also { player.setVideoSurfaceView(it) } },
            modifier = Modifier.fillMaxWidth().height(360.dp),
        )
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { if (playing) player.pause() else player.play() }) {
                Text(if (playing) Strings.pause else Strings.play, color = Color.White)
            }
            Button(
                onClick = { onAddMarker(player.currentPosition) },
                enabled = markers.size < maxMarkers,
                colors = ButtonDefaults.buttonColors(containerColor = ScreenAccent),
            ) { Text(Strings.mark) }
        }
        Spacer(Modifier.height(12.dp))
        Text(Strings.markMoments(markers.size, maxMarkers), color = Color.White)
        Text(Strings.tapMarkHint, color = MutedText, fontSize = 12.sp)
        markers.forEach { ms ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(formatPosition(ms), color = Color.White, modifier = Modifier.weight(1f))
                TextButton(onClick = { onRemoveMarker(ms) }) { Text(Strings.remove, color = MutedText) }
            }
        }
        Spacer(Modifier.height(16.dp))
        Button(
            onClick = onDone,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = ScreenAccent),
        ) { Text(Strings.prepare) }
    }
}

/** 83 456 ms reads "1:23.4". */
private fun formatPosition(ms: Long): String =
    String.format(Locale.ROOT, "%d:%02d.%d", ms / 60_000, (ms / 1000) % 60, (ms % 1000) / 100)

@Composable
private fun CenteredStatus(content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxSize().background(ScreenBackground).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) { content() }
}
