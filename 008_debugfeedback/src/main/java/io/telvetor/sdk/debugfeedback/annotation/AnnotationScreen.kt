/*
 * Shows a captured screenshot in the shared annotation editor as a bug-report dialog and adds
 * report-specific controls beneath it. The Android bitmap is converted once per instance, then the
 * library screen draws the editor and hands its current annotations to the bottom content. That
 * content can show a switch per report data category, a description field, audio and video
 * recording chips, and always a Send button that passes a snapshot of the annotations to onSend.
 * All state lives with the caller: this screen only reads description, isRecording, audioLabel and
 * categoryChecks and reports changes through callbacks.
 */
package io.telvetor.sdk.debugfeedback.annotation

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import io.telvetor.annotation.Annotation
import io.telvetor.annotation.AnnotationTheme
import io.telvetor.annotation.GradientPillButton
import io.telvetor.annotation.ToolChip
import io.telvetor.annotation.report.ReportDataCategory
import io.telvetor.sdk.debugfeedback.internal.Strings

@Composable
fun AnnotationScreen(
    screenshotBitmap: Bitmap,
    description: String,
    onDescriptionChange: (String) -> Unit,
    isRecording: Boolean,
    audioLabel: String,
    onToggleRecord: () -> Unit,
    onRecordVideo: () -> Unit,
    categoryChecks: Map<ReportDataCategory, Boolean>,
    onCategoryToggle: (ReportDataCategory, Boolean) -> Unit,
    onSend: (List<Annotation>) -> Unit,
    onDismiss: () -> Unit,
    showConsentSection: Boolean = true,
) {
    // Keyed on the bitmap, so the conversion runs again only when the caller passes a different
    // bitmap, not on every recomposition.
    val bitmap = remember(screenshotBitmap) { screenshotBitmap.asImageBitmap() }

    // The fully qualified name reaches the library screen of the same name rather than this
    // wrapper.
    io.telvetor.annotation.AnnotationScreen(
        bitmap = bitmap,
        strings = getDebugFeedbackAnnotationStrings(),
        isReportDialog = true,
        bottomContent = { annotations ->
            val colors = AnnotationTheme.colors
            Column(modifier = Modifier.fillMaxWidth()) {
            // When hidden (the video review's frame editor), categoryChecks, onCategoryToggle, the
            // description and the audio and video controls are never read or shown: only Send is.
            if (showConsentSection) {
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
                    Text(
                        "Данные к отчёту",
                        color = colors.onSurfaceVariant,
                    )
                    // Lists every category in enum declaration order; a category missing from
                    // categoryChecks shows as off, because only an explicit true checks the
                    // switch.
                    ReportDataCategory.entries.forEach { category ->
                        Row(
                            Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween,
                        ) {
                            Text(reportDataCategoryLabel(category), color = colors.onSurface)
                            Switch(
                                checked = categoryChecks[category] == true,
                                onCheckedChange = { onCategoryToggle(category, it) },
                                colors = SwitchDefaults.colors(
                                    checkedTrackColor = colors.accent,
                                ),
                            )
                        }
                    }
                }
            }
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (showConsentSection) {
                // weight(1f) gives the field whatever width the chips and Send leave over, so Send
                // stays at the row's end.
                OutlinedTextField(
                    value = description,
                    onValueChange = onDescriptionChange,
                    modifier = Modifier.weight(1f),
                    placeholder = { Text(Strings.describeIssue, color = colors.onSurfaceVariant) },
                    shape = RoundedCornerShape(10.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = colors.onSurface,
                        unfocusedTextColor = colors.onSurface,
                        focusedContainerColor = colors.surface,
                        unfocusedContainerColor = colors.surface,
                        cursorColor = colors.accent,
                        focusedBorderColor = colors.accent,
                        unfocusedBorderColor = colors.outline,
                    ),
                    maxLines = 2,
                )
                // One chip both starts and stops recording: it shows the stop glyph and the
                // selected state while isRecording is true, and onToggleRecord is called the same
                // way in both states.
                ToolChip(if (isRecording) "⏹" else "🎤", isRecording, onToggleRecord)
                // An empty audioLabel adds nothing to the row, so no gap is left beside the chip.
                if (audioLabel.isNotEmpty()) Text(audioLabel, color = colors.onSurfaceVariant)
                // The video chip is never shown as selected; it only forwards the tap to
                // onRecordVideo.
                ToolChip("📹", false, onRecordVideo)
                }
                // toList copies the annotations, so later edits in the editor do not change the
                // list already handed to onSend.
                GradientPillButton(Strings.send, onClick = { onSend(annotations.toList()) })
            }
        }
        },
        onDismiss = onDismiss
    )
}

/**
 * The when has no else branch, so adding a ReportDataCategory constant fails to compile until it
 * gets a label here.
 */
private fun reportDataCategoryLabel(category: ReportDataCategory): String = when (category) {
    ReportDataCategory.ANALYTICS -> "Аналитика"
    ReportDataCategory.SHARED_PREFS -> "SharedPreferences"
    ReportDataCategory.SCREENSHOT -> "Скриншот"
    ReportDataCategory.CRASH -> "Данные краш-репортера"
    ReportDataCategory.LOGS -> "Логи"
    ReportDataCategory.NETWORK_BODIES -> "Тела сетевых запросов"
}
