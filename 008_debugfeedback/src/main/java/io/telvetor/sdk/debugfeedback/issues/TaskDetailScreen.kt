/*
 * Shows one debug-feedback task by combining a bug report stored on the device with the status the
 * desktop inspector returns through the debug-feedback plugin. The local report and its annotated
 * screenshot load once per task id on the IO dispatcher into three state holders. Inspector
 * detail, images and install progress are collected from the plugin's state flows. A request goes
 * out on entry and on each retry, and a six-second timer decides between a spinner and a retry
 * prompt. Leaving the screen notifies the plugin and clears its detail. bakeAnnotations turns wire
 * annotation DTOs into the shared model and draws them onto image bytes.
 */
package io.telvetor.sdk.debugfeedback.issues

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import io.telvetor.annotation.AnnotationData
import io.telvetor.annotation.AnnotationDataType
import io.telvetor.annotation.NormalizedGeometry
import io.telvetor.annotation.exportBakedImage
import io.telvetor.sdk.Telvetor
import io.telvetor.sdk.TelvetorConnectionState
import io.telvetor.sdk.debugfeedback.internal.AnnotationDto
import io.telvetor.sdk.debugfeedback.internal.Strings
import io.telvetor.sdk.debugfeedback.theme.TelvetorPrimaryButton
import io.telvetor.sdk.plugins.debugfeedback.TelvetorDebugFeedbackPlugin
import io.telvetor.sdk.plugins.debugfeedback.TaskDetail
import io.telvetor.tokens.TelvetorColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

/**
 * How long the screen waits after each requestTaskDetail before it stops showing the spinner and
 * offers a retry.
 */
private const val INSPECTOR_TIMEOUT_MS = 6_000L

/**
 * Accepts only six hex digits, with or without a leading '#', and forces full alpha. For example,
 * "#FF8800" gives 0xFF8800, which is OR'd to 0xFFFF8800 (opaque). Null, shorter or longer strings
 * (including eight-digit ARGB), and non-hex input all return null, so callers fall back to a theme
 * colour.
 */
private fun parseHexColor(hex: String?): Color? {
    val s = hex?.removePrefix("#") ?: return null
    if (s.length != 6) return null
    val v = s.toLongOrNull(16) ?: return null
    return Color(0xFF00_0000L or v)
}

/**
 * Debug task detail: local screenshot with annotation comments, delivery status, the desktop inspector task
 * (status/description/diff/log/images) and install progress.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TaskDetailScreen(taskId: String, onBack: () -> Unit) {
    // Looked up once per composition. runCatching turns a missing SDK instance or a failing
    // getPlugin into a null plugin, and every plugin call below is null-safe so the screen still
    // renders local data.
    val plugin = remember { runCatching { Telvetor.instance?.getPlugin(TelvetorDebugFeedbackPlugin::class) }.getOrNull() }
    // Without a plugin, empty fallback flows stand in, so detail stays null and images stay empty.
    val inspectorDetail = (plugin?.taskDetail ?: MutableStateFlow(null)).collectAsState()
    val inspectorImages = (plugin?.taskImages ?: MutableStateFlow(emptyMap())).collectAsState()

    // Kept as separate holders rather than delegated vars so the holders themselves can be handed
    // to the background loader to write into.
    val reportState = remember { mutableStateOf<BugReport?>(null) }
    val localImageState = remember { mutableStateOf<ImageBitmap?>(null) }
    // Tells "still loading" apart from "loaded and nothing found", so the not-found message never
    // flashes before the load finishes.
    val localLoadedState = remember { mutableStateOf(false) }
    val report by reportState
    val localImage by localImageState
    val localLoaded by localLoadedState

    // Load the report + its screenshot with the annotations baked in, off the main thread.
    LaunchedEffect(taskId) {
        // Passes the state holders, not their values, so results can be written from the IO
        // dispatcher without returning to the main thread.
        withContext(Dispatchers.IO) { loadTaskLocalImage(taskId, reportState, localImageState, localLoadedState) }
    }

    // Falls back to a Disconnected flow when there is no SDK instance, so the inspector section
    // reports no connection instead of waiting forever.
    val connState = remember {
        runCatching { Telvetor.instance?.connectionState }.getOrNull()
            ?: MutableStateFlow(TelvetorConnectionState.Disconnected)
    }
    // Only the Connected state counts. Any other state routes to the no-connection message below
    // unless detail has already arrived.
    val connected = connState.collectAsState().value is TelvetorConnectionState.Connected

    // Bumping this counter restarts the LaunchedEffect below, because it is one of the effect's
    // keys. That is how the retry button re-requests.
    var inspectorAttempt by remember { mutableStateOf(0) }
    // Starts true so the first frames show the spinner rather than the "no response" text before
    // the effect has run.
    var awaitingInspector by remember { mutableStateOf(true) }
    // A key change cancels the previous run, so an older timer can't clear awaitingInspector
    // during a newer attempt.
    LaunchedEffect(taskId, inspectorAttempt) {
        awaitingInspector = true
        plugin?.requestTaskDetail(taskId)
        delay(INSPECTOR_TIMEOUT_MS)
        // Runs even if detail arrived meanwhile. That is harmless, because a non-null detail takes
        // priority in the status `when`.
        awaitingInspector = false
    }

    // Fires only when the screen leaves composition, not on recomposition, because the key never
    // changes.
    DisposableEffect(Unit) { onDispose { plugin?.onTaskDetailClosed() } }
    // The plugin keeps one detail for whichever task asked last: drop it so the next task's screen
    // doesn't show it.
    DisposableEffect(plugin) { ClearTaskDetailOnDispose(plugin) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(Strings.title) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { contentPadding ->
        val r = report
        Column(
            modifier =
                Modifier
                    .padding(contentPadding)
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Shown only when the local load has finished, found no report, and the inspector has
            // no detail either. Inspector data alone is enough to suppress the message.
            if (r == null && localLoaded && inspectorDetail.value == null) {
                Text(
                    "Задача не найдена на устройстве.",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            if (r != null) {
                // Delivery + timestamp
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // The pill and the "not yet sent" branch below both read sentToDesktop, so
                    // they always agree.
                    DeliveryPill(sent = r.sentToDesktop)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        formatCreatedAt(r.createdAt),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                // Local image at its natural ratio.
                localImage?.let { image ->
                    Box(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(18.dp))
                                .background(TelvetorColors.surfaceContainer)
                                .border(1.dp, TelvetorColors.outlineVariant, RoundedCornerShape(18.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Image(
                            bitmap = image,
                            contentDescription = "Screenshot",
                            modifier = Modifier.fillMaxWidth(),
                            contentScale = ContentScale.FillWidth,
                        )
                    }
                }

                // Blank descriptions are skipped rather than rendered as an empty line.
                if (r.description.isNotBlank()) {
                    Text(r.description, style = MaterialTheme.typography.bodyMedium)
                }

                // Annotations that carry a label or text, shown as a simple comment list.
                val textOnly = r.annotations.filter { !it.label.isNullOrBlank() || !it.text.isNullOrBlank() }
                if (textOnly.isNotEmpty()) {
                    Text("Аннотации", style = MaterialTheme.typography.titleSmall)
                    textOnly.forEach { ann ->
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // An unparseable or missing colour gets the accent colour instead of
                            // being dropped, so every listed annotation still has a dot.
                            val c = parseHexColor(ann.color)
                            Box(Modifier.size(10.dp).clip(CircleShape).background(c ?: TelvetorColors.accent))
                            // label takes precedence over text whenever it is not blank.
                            Text(ann.label?.takeIf { it.isNotBlank() } ?: ann.text.orEmpty(), style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }

            // —— Desktop inspector task status — always shown ——
            Text("Статус в инспекторе", style = MaterialTheme.typography.titleSmall)
            // Branches are checked in order: inspector detail, then an unsent local report, then a
            // missing connection, then a pending request, and finally the timed-out retry prompt.
            val detail = inspectorDetail.value
            when {
                // Detail wins even when there is no local report, so tasks known only to the
                // inspector still show their status.
                detail != null -> InspectorDetailSection(taskId, detail, inspectorImages.value, plugin)
                // Checked before connectivity: an unsent report can't have inspector status,
                // whatever the connection state.
                r != null && !r.sentToDesktop ->
                    Text(
                        "Репорт ещё не отправлен в инспектор. Отправьте его из списка задач, когда устройство " +
                            "подключено, — здесь появится статус анализа.",
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                !connected ->
                    Text(
                        "Нет подключения к инспектору. Статус анализа появится после подключения.",
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                // Reached only while connected with no detail and the six-second window still
                // open.
                awaitingInspector ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                        Text("Запрашиваем статус…", style = MaterialTheme.typography.bodySmall)
                    }
                else ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                        Text(
                            "Инспектор не ответил.",
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Incrementing the attempt counter re-keys the request effect, which sets
                        // awaitingInspector back to true and sends the request again.
                        TextButton(onClick = { inspectorAttempt += 1 }) { Text("Повторить") }
                    }
            }
        }
    }
}

/**
 * Renders inspector data for a task: a badge and step list derived from the status string, then
 * the optional description, diff and log blocks. Before/after images come from the plugin's shared
 * image map under the keys "<taskId>:before" and "<taskId>:after". A missing key or bytes that
 * fail to decode skip that image silently. Images are decoded during composition, so a
 * recomposition decodes them again.
 */
@Composable
private fun InspectorDetailSection(
    taskId: String,
    detail: TaskDetail,
    images: Map<String, ByteArray>,
    plugin: TelvetorDebugFeedbackPlugin?,
) {
    val badge = taskStatusBadge(detail.status)
    Text(badgeLabel(badge), style = MaterialTheme.typography.titleMedium)
    taskSteps(detail.status).forEach { step ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Text(stepGlyph(step.state))
            Text(step.label)
        }
    }
    if (detail.description.isNotBlank()) Text(detail.description, style = MaterialTheme.typography.bodyMedium)
    if (detail.diffSummary.isNotBlank()) {
        Text("Изменения", style = MaterialTheme.typography.titleSmall)
        Text(detail.diffSummary, style = MaterialTheme.typography.bodySmall)
    }
    if (detail.log.isNotBlank()) {
        Text("Лог", style = MaterialTheme.typography.titleSmall)
        Text(detail.log, style = MaterialTheme.typography.bodySmall)
    }
    // Each pair maps a key suffix to its heading. The order fixes "before" above "after".
    listOf("before" to "До", "after" to "После").forEach { (kind, label) ->
        val b = images["$taskId:$kind"] ?: return@forEach
        BitmapFactory.decodeByteArray(b, 0, b.size)?.let {
            Text(label, style = MaterialTheme.typography.titleSmall)
            Image(bitmap = it.asImageBitmap(), contentDescription = kind, modifier = Modifier.fillMaxWidth())
        }
    }
    // Install only when the task status says a fix exists.
    val installRunState = (plugin?.installRun ?: MutableStateFlow(null)).collectAsState()
    // The button is disabled only while the current run reports the exact status "RUNNING". Any
    // other or null status leaves it enabled. Without a plugin the click does nothing.
    if (fixExists(detail.status)) {
        TelvetorPrimaryButton(
            onClick = { plugin?.installTask(taskId) },
            modifier = Modifier.fillMaxWidth(),
            enabled = installRunState.value?.status != "RUNNING",
        ) { Text(Strings.install) }
    }
    // Progress is shown whenever the plugin holds a run, even if fixExists is false for this
    // status.
    installRunState.value?.let { run ->
        run.steps.forEach { st ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Any status string other than the three listed, including different casing, shows
                // as a pending circle.
                val g = when (st.status) {
                    "RUNNING" -> "◐"
                    "COMPLETED" -> "●"
                    "FAILED" -> "✕"
                    else -> "○"
                }
                Text(g)
                Text(st.label)
            }
        }
        // A run's error text and log are shown independently, so a failed run can show both.
        run.error?.let { err -> Text(err, color = MaterialTheme.colorScheme.error) }
        if (run.log.isNotBlank()) Text(run.log, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * A `when` expression over an enum must be exhaustive, so adding a TaskBadge value fails
 * compilation here until it gets a label.
 */
private fun badgeLabel(b: TaskBadge): String = when (b) {
    TaskBadge.RECEIVED -> "Получено"
    TaskBadge.IN_PROGRESS -> "В работе"
    TaskBadge.DONE -> "Готово"
    TaskBadge.FAILED -> "Ошибка"
    TaskBadge.STOPPED -> "Остановлено"
}

/**
 * Uses the same glyphs as the install-step mapping above, so task steps and install steps read
 * alike.
 */
private fun stepGlyph(s: StepState): String = when (s) {
    StepState.PENDING -> "○"
    StepState.RUNNING -> "◐"
    StepState.DONE -> "●"
    StepState.FAILED -> "✕"
}

@Composable
private fun DeliveryPill(sent: Boolean) {
    // Destructures one Triple so the foreground colour, container colour and label always switch
    // together on sent.
    val (fg, bg, text) =
        if (sent) {
            Triple(TelvetorColors.statusSent, TelvetorColors.statusSentContainer, Strings.issuesSent)
        } else {
            Triple(TelvetorColors.statusLocal, TelvetorColors.statusLocalContainer, Strings.issuesOnDevice)
        }
    Text(
        text = text,
        modifier =
            Modifier
                .clip(RoundedCornerShape(percent = 50))
                .background(bg)
                .padding(horizontal = 8.dp, vertical = 3.dp),
        color = fg,
        style = MaterialTheme.typography.labelSmall,
    )
}

/**
 * A fresh formatter on each call avoids sharing SimpleDateFormat, which is not thread-safe. The
 * month name follows the default locale, and the time follows the default time zone in 24-hour
 * form.
 */
private fun formatCreatedAt(epochMs: Long): String =
    SimpleDateFormat("MMM d, HH:mm", Locale.getDefault()).format(Date(epochMs))

/**
 * Bakes the annotations into the screenshot via [io.telvetor.annotation.exportBakedImage]. Returns null when there are
 * no annotations, the image bounds can't be decoded, or no annotation maps to a known type with geometry.
 */
internal fun bakeAnnotations(imageBytes: ByteArray, dtos: List<AnnotationDto>): ByteArray? {
    // With no DTOs there is nothing to bake, so callers get null.
    if (dtos.isEmpty()) return null
    // inJustDecodeBounds reads only the header: decodeByteArray returns no bitmap but fills
    // outWidth and outHeight. Bytes that can't be decoded leave non-positive sizes, and the check
    // below returns null.
    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size, opts)
    if (opts.outWidth <= 0 || opts.outHeight <= 0) return null
    // The index is the position in the full DTO list, so fallback ids keep gaps. For [rect without
    // geometry, arrow without id], the rect is dropped and the arrow becomes "ann-1".
    val data = dtos.mapIndexedNotNull { i, dto -> dto.toAnnotationData(i) }
    if (data.isEmpty()) return null
    return exportBakedImage(imageBytes, data, opts.outWidth, opts.outHeight)
}

/** Maps a wire [AnnotationDto] to the shared normalized geometry model. Null if it has no geometry or an unknown type. */
private fun AnnotationDto.toAnnotationData(index: Int): AnnotationData? {
    // lowercase() is locale-independent, so "Rect" and "RECT" both map to RECT. An unknown type
    // returns null from the whole function, and the caller drops that annotation.
    val s = geometry ?: return null
    val type = when (type.lowercase()) {
        "rect" -> AnnotationDataType.RECT
        "arrow" -> AnnotationDataType.ARROW
        "blur" -> AnnotationDataType.BLUR
        "text" -> AnnotationDataType.TEXT
        else -> return null
    }
    // Both from and to points are passed as stored, with no scaling, because the geometry is
    // already normalized.
    return AnnotationData(
        id = id ?: "ann-$index",
        type = type,
        color = color,
        geometry = NormalizedGeometry(s.fromX, s.fromY, s.toX, s.toY),
        label = label,
        text = text,
    )
}
