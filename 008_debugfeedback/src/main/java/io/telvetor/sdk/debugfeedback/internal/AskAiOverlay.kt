/*
 * Draws a small "AI" button near the bottom-end corner. Tapping it opens a dialog where the user
 * picks a persona, types a question and sends it as JSON through the debug feedback plugin.
 * Replies arrive on the plugin's askAnswers flow and are matched by a random request id, so only
 * the reply to the latest Send is shown. All UI state lives in remembered Compose state. Closing
 * the dialog clears question, answer and streaming, while persona and the last request id are
 * kept.
 */
package io.telvetor.sdk.debugfeedback.internal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import io.telvetor.sdk.Telvetor
import io.telvetor.sdk.debugfeedback.TelvetorDebugFeedbackSdk
import io.telvetor.sdk.plugins.debugfeedback.TelvetorDebugFeedbackPlugin

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * Ask AI overlay.
 *
 * A corner button that opens an AlertDialog with a persona picker
 * (QA / PM / Owner), a question text field, a Send button and the answer.
 * Questions are sent through the debug feedback plugin.
 */
@Composable
fun AskAiOverlay() {
    // The config is read on every recomposition. When it is disabled nothing is composed, not even
    // the corner button.
    val config = TelvetorDebugFeedbackSdk.currentConfig()
    if (!config.enabled) return

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var expanded by remember { mutableStateOf(false) }
    var question by remember { mutableStateOf("") }
    var persona by remember { mutableStateOf("qa") }
    var answer by remember { mutableStateOf<String?>(null) }
    var streaming by remember { mutableStateOf(false) }
    var correlationId by remember { mutableStateOf<String?>(null) }

    // Keyed on expanded, so collection starts each time the dialog opens and is cancelled when it
    // closes. Replies arriving while the dialog is closed are never seen.
    LaunchedEffect(expanded) {
        if (!expanded) return@LaunchedEffect
        // With no plugin, or a null askAnswers flow, nothing is collected. A sent question then
        // leaves streaming true until the dialog is closed.
        val plugin = findPlugin() ?: return@LaunchedEffect
        // Collect ask-answer replies.
        plugin.askAnswers?.collect { reply ->
            if (reply.requestId == correlationId) {
                // The state delegate is read at collect time, so a reply is compared against the
                // newest request id, not the one current when collection began. A reply with a
                // null answer shows its error text, for example error "timeout" shows "Error:
                // timeout". Clearing streaming re-enables the text field and Send.
                answer = reply.answer ?: "Error: ${reply.error}"
                streaming = false
            }
        }
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Corner pill
        FloatingActionButton(
            onClick = { expanded = true },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 16.dp, bottom = 80.dp)
                .size(40.dp),
        ) { Text("AI") }

        // Question dialog
        if (expanded) {
            // Dismissing by tapping outside or pressing back does the same reset as the Close
            // button.
            AlertDialog(
                onDismissRequest = {
                    expanded = false
                    answer = null
                    question = ""
                    streaming = false
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            val plugin = findPlugin() ?: return@TextButton
                            if (question.isBlank()) return@TextButton
                            val route = config.screenNameProvider?.invoke()
                            val reqId = UUID.randomUUID().toString()
                            correlationId = reqId
                            streaming = true
                            answer = null

                            val body = AskBody(
                                requestId = reqId,
                                question = question,
                                screen = route,
                                persona = persona,
                            )
                            scope.launch(Dispatchers.IO) {
                                // The request id is stored and streaming is set before this
                                // launch, so Send is disabled at once and even a very fast reply
                                // matches. The plugin call runs on the IO dispatcher in the
                                // composable's scope, which is cancelled when the overlay leaves
                                // composition.
                                plugin.sendAsk(json.encodeToString(AskBody.serializer(), body))
                            }
                        },
                        enabled = !streaming && question.isNotBlank(),
                    ) { Text("Send") }
                },
                dismissButton = {
                    TextButton(onClick = {
                        expanded = false
                        answer = null
                        question = ""
                        streaming = false
                    }) { Text("Close") }
                },
                title = { Text("Ask AI") },
                text = {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState()),
                    ) {
                        // Persona picker
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // The lowercase strings are what gets sent as persona. Chips only
                            // display them uppercased, so "pm" shows as PM.
                            listOf("qa", "pm", "owner").forEach { p ->
                                FilterChip(
                                    selected = persona == p,
                                    onClick = { persona = p },
                                    label = { Text(p.uppercase()) },
                                )
                            }
                        }
                        Spacer(Modifier.height(8.dp))

                        // The field is locked while waiting. The question text is kept after an
                        // answer so it can be edited and sent again.
                        OutlinedTextField(
                            value = question,
                            onValueChange = { question = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Ask the AI...") },
                            enabled = !streaming,
                            minLines = 2,
                        )

                        // Send clears answer and a reply clears streaming, so the waiting text and
                        // an answer are not normally shown together.
                        if (streaming) {
                            Spacer(Modifier.height(8.dp))
                            Text("Waiting for answer...")
                        }

                        answer?.let { a ->
                            Spacer(Modifier.height(8.dp))
                            Text(a)
                        }
                    }
                },
            )
        }
    }
}

/**
 * With encodeDefaults on, AskBody properties left at their default values are still written into
 * the JSON instead of being omitted.
 */
private val json = Json { encodeDefaults = true }

/**
 * A missing Telvetor instance or any Throwable during lookup gives null. That makes Send do
 * nothing and the reply effect return early.
 */
private fun findPlugin(): TelvetorDebugFeedbackPlugin? {
    return try {
        Telvetor.instance?.getPlugin(TelvetorDebugFeedbackPlugin::class)
    } catch (_: Throwable) {
        null
    }
}
