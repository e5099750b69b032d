/*
 * Builds one AndroidAudioRecorder per composition and wires its permission callbacks to an
 * activity-result launcher for RECORD_AUDIO. The launcher's result updates a remembered flag that
 * the recorder reads on every start, so after a grant the next start proceeds without rebuilding
 * anything. Leaving the composition cancels the recorder, which discards any recording still in
 * progress.
 */
package io.telvetor.sdk.debugfeedback.platform

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

private const val TAG = "TelvetorAudioRecorder"

/**
 * Returns an [AudioRecorder] whose permission flow is wired to a launcher
 * registered with the hosting activity. The recorder is cancelled when it
 * leaves the composition.
 */
@Composable
fun rememberAudioRecorder(): AudioRecorder {
    val ctx = LocalContext.current
    // The flag is seeded once from the current permission check. After that, only the launcher
    // callback changes it.
    val permissionGranted = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        permissionGranted.value = granted
        if (!granted) {
            Toast.makeText(ctx, "Microphone permission denied", Toast.LENGTH_SHORT).show()
        }
    }
    val recorder = remember {
        AndroidAudioRecorder(
            contextProvider = { ctx },
            requestPermission = { launcher.launch(Manifest.permission.RECORD_AUDIO) },
            isPermissionGranted = { permissionGranted.value },
        )
    }
    DisposableEffect(Unit) {
        // The key is Unit, so this effect runs once and cancel fires only on disposal. Cancel is a
        // no-op when not recording.
        onDispose { recorder.cancel() }
    }
    return recorder
}
