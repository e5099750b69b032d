package io.telvetor.annotation

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import io.telvetor.tokens.TelvetorColors

/** Texts of the editor, supplied by the host so it can localize them. */
data class AnnotationScreenStrings(
    val cancel: String,
    val arrowComment: String,
    val addCommentHint: String,
    /** Confirms the arrow comment or text dialog. */
    val useMedia: String,
    /** Leaves the arrow without a comment. */
    val next: String,
    val addText: String,
    val enterText: String,
)

/** Colours of the editor chrome. */
data class AnnotationColors(
    val onSurfaceVariant: Color,
    val onSurface: Color,
    val accent: Color,
    val surface: Color,
    val outline: Color,
)

object AnnotationTheme {
    val colors = AnnotationColors(
        onSurfaceVariant = TelvetorColors.onSurface.copy(alpha = 0.7f),
        onSurface = TelvetorColors.onSurface,
        accent = TelvetorColors.accent,
        surface = TelvetorColors.surface,
        outline = TelvetorColors.outlineVariant,
    )
}

private enum class Tool(val label: String) { ARROW("➚"), RECT("▭"), BLUR("▦"), TEXT("T") }

private val PALETTE = listOf(0xFFEF4444.toInt(), 0xFFF59E0B.toInt(), 0xFF22C55E.toInt(), 0xFF3B82F6.toInt(), 0xFF111827.toInt())

/**
 * Full-screen screenshot editor: the user drags arrows (then may comment them), rectangles and
 * blur boxes, or taps to place text, in one of a few colours, with undo. [bottomContent] gets the
 * live annotation list and renders the host's form (and its send button) under the image. As a
 * report dialog ([isReportDialog]) the editor opens in its own full-screen window above the host
 * UI; otherwise it fills its parent.
 */
@Composable
fun AnnotationScreen(
    bitmap: ImageBitmap,
    strings: AnnotationScreenStrings,
    isReportDialog: Boolean,
    bottomContent: @Composable (SnapshotStateList<Annotation>) -> Unit,
    onDismiss: () -> Unit,
) {
    if (isReportDialog) {
        Dialog(
            onDismissRequest = onDismiss,
            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
        ) { AnnotationEditor(bitmap, strings, bottomContent, onDismiss) }
    } else {
        AnnotationEditor(bitmap, strings, bottomContent, onDismiss)
    }
}

@Composable
private fun AnnotationEditor(
    bitmap: ImageBitmap,
    strings: AnnotationScreenStrings,
    bottomContent: @Composable (SnapshotStateList<Annotation>) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = AnnotationTheme.colors
    val annotations = remember { mutableStateListOf<Annotation>() }
    var tool by remember { mutableStateOf(Tool.ARROW) }
    var color by remember { mutableStateOf(PALETTE.first()) }
    // The shape being dragged, in image pixels; added to the list on release.
    var dragFrom by remember { mutableStateOf<Offset?>(null) }
    var dragTo by remember { mutableStateOf<Offset?>(null) }
    // An arrow waiting for its comment, or a tap point waiting for its text.
    var pendingArrow by remember { mutableStateOf<Annotation.Arrow?>(null) }
    var pendingTextAt by remember { mutableStateOf<Offset?>(null) }
    val source = remember(bitmap) { bitmap.asAndroidBitmap() }

    Column(Modifier.fillMaxSize().background(colors.surface)) {
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            TextButton(onClick = onDismiss) { Text(strings.cancel, color = colors.onSurface) }
            Tool.entries.forEach { t -> ToolChip(t.label, tool == t) { tool = t } }
            PALETTE.forEach { c ->
                Box(
                    Modifier.size(24.dp).background(Color(c), CircleShape)
                        .border(if (c == color) 3.dp else 1.dp, if (c == color) colors.accent else colors.outline, CircleShape)
                        .clickable { color = c },
                )
            }
            ToolChip("↶", false) { if (annotations.isNotEmpty()) annotations.removeAt(annotations.lastIndex) }
        }
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            val density = LocalDensity.current
            val boxW = with(density) { maxWidth.toPx() }
            val boxH = with(density) { maxHeight.toPx() }
            // ContentScale.Fit: the image is scaled by the smaller ratio and centred.
            val scale = minOf(boxW / bitmap.width, boxH / bitmap.height)
            val left = (boxW - bitmap.width * scale) / 2
            val top = (boxH - bitmap.height * scale) / 2
            fun toImage(p: Offset) = Offset(
                ((p.x - left) / scale).coerceIn(0f, bitmap.width.toFloat()),
                ((p.y - top) / scale).coerceIn(0f, bitmap.height.toFloat()),
            )
            Image(bitmap, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            Canvas(
                Modifier.fillMaxSize()
                    .pointerInput(tool, color) {
                        if (tool == Tool.TEXT) {
                            detectTapGestures { pendingTextAt = toImage(it) }
                        } else {
                            detectDragGestures(
                                onDragStart = { dragFrom = toImage(it); dragTo = dragFrom },
                                onDrag = { change, _ -> dragTo = toImage(change.position) },
                                onDragEnd = {
                                    val from = dragFrom
                                    val to = dragTo
                                    dragFrom = null
                                    dragTo = null
                                    if (from != null && to != null && (from - to).getDistance() > 4f) {
                                        when (tool) {
                                            Tool.ARROW -> pendingArrow = Annotation.Arrow(from, to, null, color)
                                            Tool.RECT -> annotations += Annotation.Rect(from, to, color)
                                            Tool.BLUR -> annotations += Annotation.Blur(from, to, color)
                                            Tool.TEXT -> Unit
                                        }
                                    }
                                },
                                onDragCancel = { dragFrom = null; dragTo = null },
                            )
                        }
                    },
            ) {
                val w = bitmap.width.toFloat()
                val h = bitmap.height.toFloat()
                val native = drawContext.canvas.nativeCanvas
                native.save()
                native.translate(left, top)
                native.scale(scale, scale)
                annotations.forEachIndexed { i, a -> paintAnnotation(native, a.toAnnotationData(w, h, "ann_$i"), w, h, source) }
                val from = dragFrom
                val to = dragTo
                if (from != null && to != null) {
                    val preview = when (tool) {
                        Tool.ARROW -> Annotation.Arrow(from, to, null, color)
                        Tool.RECT -> Annotation.Rect(from, to, color)
                        Tool.BLUR -> Annotation.Blur(from, to, color)
                        Tool.TEXT -> null
                    }
                    preview?.let { paintAnnotation(native, it.toAnnotationData(w, h, "preview"), w, h, source) }
                }
                pendingArrow?.let { paintAnnotation(native, it.toAnnotationData(w, h, "pending"), w, h, source) }
                native.restore()
            }
        }
        bottomContent(annotations)
    }

    pendingArrow?.let { arrow ->
        TextInputDialog(
            title = strings.arrowComment,
            hint = strings.addCommentHint,
            confirm = strings.useMedia,
            dismiss = strings.next,
            onConfirm = { label ->
                annotations += arrow.copy(label = label.ifBlank { null })
                pendingArrow = null
            },
            onDismiss = {
                annotations += arrow
                pendingArrow = null
            },
        )
    }
    pendingTextAt?.let { at ->
        TextInputDialog(
            title = strings.addText,
            hint = strings.enterText,
            confirm = strings.useMedia,
            dismiss = strings.cancel,
            onConfirm = { text ->
                if (text.isNotBlank()) annotations += Annotation.Text(at, text, color)
                pendingTextAt = null
            },
            onDismiss = { pendingTextAt = null },
        )
    }
}

@Composable
private fun TextInputDialog(
    title: String,
    hint: String,
    confirm: String,
    dismiss: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    var value by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(value = value, onValueChange = { value = it }, placeholder = { Text(hint) }, singleLine = true)
        },
        confirmButton = { TextButton(onClick = { onConfirm(value) }) { Text(confirm) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(dismiss) } },
    )
}

/** A small rounded toggle chip of the editor's tool row. */
@Composable
fun ToolChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val colors = AnnotationTheme.colors
    Box(
        Modifier
            .background(if (selected) colors.accent else colors.surface, RoundedCornerShape(50))
            .border(1.dp, if (selected) colors.accent else colors.outline, RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = if (selected) TelvetorColors.onAccent else colors.onSurface)
    }
}

/** The pill-shaped main action, on an accent gradient. */
@Composable
fun GradientPillButton(text: String, onClick: () -> Unit) {
    Box(
        Modifier
            .background(Brush.horizontalGradient(listOf(TelvetorColors.accent, TelvetorColors.primaryContainer)), RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = TelvetorColors.onAccent)
    }
}
