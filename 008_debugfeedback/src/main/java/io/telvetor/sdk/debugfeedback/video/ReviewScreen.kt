/*
 * The review step of a feedback draft: a grid of extracted frames, editable transcript and
 * description fields, and a send button, all driven by state and callbacks the caller owns.
 * ReviewScreen keeps only which frame is being annotated. While that frame and its bitmap are both
 * set, it shows AnnotationScreen in place of the review layout. Each FrameThumbnail fetches and
 * decodes its own JPEG off the main thread and passes the bitmap up through onEdit when tapped.
 * Finished annotations are converted using that bitmap's width and height and passed to
 * onFrameAnnotated.
 */
package io.telvetor.sdk.debugfeedback.video

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.telvetor.annotation.AnnotationData
import io.telvetor.annotation.toAnnotationData
import io.telvetor.sdk.debugfeedback.annotation.AnnotationScreen
import io.telvetor.sdk.debugfeedback.internal.Strings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val BackgroundColor = Color(0xFF0D1C2E)
private val AccentColor = Color(0xFF4AE176)
/**
 * Internal, unlike the two colours above, so code elsewhere in the module can use it.
 */
internal val MutedText = Color(0xFF8B949E)

/**
 * Review step: extracted-frame picker plus editable transcript and
 * description. Tapping a thumbnail opens [AnnotationScreen] over that
 * frame; the resulting annotations are handed to [onFrameAnnotated].
 */
@Composable
fun ReviewScreen(
    draftId: String,
    frames: List<FrameRef>,
    transcript: String,
    description: String,
    sending: Boolean,
    onFrameToggle: (frameId: String) -> Unit,
    onFrameAnnotated: (frameId: String, annotations: List<AnnotationData>) -> Unit,
    onTranscriptChange: (String) -> Unit,
    onDescriptionChange: (String) -> Unit,
    onSend: () -> Unit,
    onCancel: () -> Unit
) {
    // These two are set together by a thumbnail's onEdit and cleared together on finish or cancel.
    // The editor shows only while both are non-null. Plain remember, so an open edit is dropped if
    // this composable leaves composition.
    var editingFrameId by remember { mutableStateOf<String?>(null) }
    var editingBitmap by remember { mutableStateOf<Bitmap?>(null) }

    // Local copies let the null checks smart-cast, which delegated vars do not allow, and give the
    // lambdas below stable non-null values.
    val editingId = editingFrameId
    val editingBmp = editingBitmap
    if (editingId != null && editingBmp != null) {
        // The arguments are positional, so their order must match AnnotationScreen's parameters.
        // Here only the bitmap, the lambda that receives annotations and the no-argument lambda
        // after it carry behaviour.
        AnnotationScreen(
            editingBmp,
            "",
            {},
            false,
            "",
            {},
            {},
            emptyMap(),
            { _, _ -> },
            { annotations ->
                val imageWidth = editingBmp.width.toFloat()
                val imageHeight = editingBmp.height.toFloat()
                // Ids come from the frame id and the list index; for frame "f3" they are
                // "f3_ann_0", "f3_ann_1", and so on. Annotating the same frame again reuses the
                // same ids.
                val data = annotations.mapIndexed { i, ann ->
                    ann.toAnnotationData(imageWidth, imageHeight, "${editingId}_ann_$i")
                }
                // Reported before the state is cleared. Clearing it recomposes straight back to
                // the review layout.
                onFrameAnnotated(editingId, data)
                editingFrameId = null
                editingBitmap = null
            },
            {
                // Cancel clears the state without calling onFrameAnnotated, so whatever the caller
                // already holds for this frame is unchanged.
                editingFrameId = null
                editingBitmap = null
            },
            false
        )
        // The early return means the editor and the review layout are never shown together.
        return
    }

    // Sending needs no send in progress, at least one non-blank text field and at least one
    // selected frame. With transcript "  ", an empty description and one frame selected, hasText
    // is false and the button stays disabled.
    val hasText = description.isNotBlank() || transcript.isNotBlank()
    val anySelected = frames.any { it.selected }
    val sendEnabled = !sending && hasText && anySelected

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BackgroundColor)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 16.dp)
    ) {
        TextButton(onClick = onCancel) { Text(Strings.cancel, color = MutedText) }

        Spacer(Modifier.height(8.dp))
        Text(text = Strings.extractedFrames, color = MutedText, fontSize = 12.sp)
        Spacer(Modifier.height(4.dp))
        // The lazy grid sits inside a vertically scrolling Column, so it needs the bounded max
        // height below; Compose rejects a lazy grid measured with infinite height. Columns: 4
        // frames give a 2×2 grid, 6 frames give 3 columns by 2 rows.
        LazyVerticalGrid(
            columns = GridCells.Fixed(if (frames.size <= 4) 2 else 3),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 400.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Keying by frameId keeps each thumbnail's loaded bitmap with its frame if the list
            // reorders. Duplicate frameIds would make the lazy grid throw.
            items(frames, key = { it.frameId }) { frame ->
                FrameThumbnail(
                    draftId = draftId,
                    frame = frame,
                    onToggle = { onFrameToggle(frame.frameId) },
                    onEdit = { bmp ->
                        editingFrameId = frame.frameId
                        editingBitmap = bmp
                    }
                )
            }
        }

        Spacer(Modifier.height(16.dp))
        Text(text = Strings.transcriptEditable, color = MutedText, fontSize = 12.sp)
        Spacer(Modifier.height(4.dp))
        OutlinedTextField(
            value = transcript,
            onValueChange = onTranscriptChange,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 90.dp),
            placeholder = { Text(Strings.transcriptPlaceholder, color = MutedText) },
            shape = RoundedCornerShape(10.dp)
        )

        Spacer(Modifier.height(12.dp))
        Text(text = Strings.description, color = MutedText, fontSize = 12.sp)
        Spacer(Modifier.height(4.dp))
        OutlinedTextField(
            value = description,
            onValueChange = onDescriptionChange,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 80.dp),
            placeholder = { Text(Strings.descriptionPlaceholder, color = MutedText) },
            shape = RoundedCornerShape(10.dp)
        )

        Spacer(Modifier.height(20.dp))

        Button(
            onClick = onSend,
            modifier = Modifier.fillMaxWidth(),
            enabled = sendEnabled,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = AccentColor)
        ) {
            // While sending, the spinner replaces the label, and sendEnabled has already disabled
            // the button.
            if (sending) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = Color.White,
                    strokeWidth = 2.dp
                )
            } else {
                Text(Strings.send)
            }
        }
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * One 9:16 tile. Tapping the tile body opens the editor, and tapping the top-right badge toggles
 * selection. A pencil badge marks annotated frames.
 */
@Composable
private fun FrameThumbnail(
    draftId: String,
    frame: FrameRef,
    onToggle: () -> Unit,
    onEdit: (Bitmap) -> Unit
) {
    // Keyed by draft and frame, so a tile reused for a different frame starts from null instead of
    // showing the old image.
    var bitmap by remember(draftId, frame.frameId) { mutableStateOf<Bitmap?>(null) }
    // Created once per thumbnail instance and kept across recompositions.
    val client = remember { DraftApiClient() }

    // Fetch the frame JPEG off the main thread; on failure the spinner stays.
    LaunchedEffect(draftId, frame.frameId) {
        // The effect is keyed like the bitmap state, so a key change cancels the running fetch and
        // starts a new one.
        val result = withContext(Dispatchers.IO) {
            client.fetchFrame(draftId, frame.frameId)
        }
        // decodeByteArray returns null for bytes it cannot decode, which leaves the spinner
        // showing just as a failed fetch does.
        result.fold(
            onSuccess = { jpegBytes ->
                bitmap = BitmapFactory.decodeByteArray(
                    jpegBytes, 0, jpegBytes.size
                )
            },
            onFailure = { }
        )
    }

    // A selected frame gets an accent border, and any other frame a dark grey one.
    val borderColor = if (frame.selected) AccentColor else Color(0xFF30363D)
    val isAnnotated = frame.isAnnotated

    // The tile's click does nothing until the bitmap has loaded, so the editor never opens without
    // an image.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(9f / 16f)
            .background(Color.Black, RoundedCornerShape(8.dp))
            .border(2.dp, borderColor, RoundedCornerShape(8.dp))
            .clickable { bitmap?.let { onEdit(it) } },
        contentAlignment = Alignment.Center
    ) {
        val bmp = bitmap
        if (bmp != null) {
            Image(
                bitmap = bmp.asImageBitmap(),
                contentDescription = frame.frameId,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
            // A 55% black overlay dims unselected frames while leaving them visible.
            if (!frame.selected) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.55f))
                )
            }
        } else {
            CircularProgressIndicator(color = AccentColor, strokeWidth = 2.dp)
        }
        // The pencil badge in the top-left corner depends only on frame.isAnnotated, not on
        // selection.
        if (isAnnotated) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(4.dp)
                    .size(22.dp)
                    .background(AccentColor, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Text(text = "✎", color = Color.White, fontSize = 12.sp)
            }
        }
        // The badge has its own clickable, which takes the tap, so toggling selection does not
        // also open the editor through the tile.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(4.dp)
                .size(22.dp)
                .background(
                    if (frame.selected) AccentColor else Color.Black.copy(alpha = 0.6f),
                    CircleShape
                )
                .clickable { onToggle() },
            contentAlignment = Alignment.Center
        ) {
            // The badge stays empty when the frame is unselected, leaving only its translucent
            // black circle.
            if (frame.selected) {
                Text(text = "✓", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
