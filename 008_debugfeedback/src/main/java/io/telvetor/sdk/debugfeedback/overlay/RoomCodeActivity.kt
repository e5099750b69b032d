/*
 * Shows a dialog where the user enters a six-digit room code and picks a Prod or Dev relay, then
 * passes both to the running Telvetor instance for pairing. Keystrokes go into a nearly invisible
 * text field, and its filtered value lives in codeState. The row of digit cells only renders that
 * value, and tapping the input area focuses the field again and raises the number keyboard.
 * Connect is enabled only at six digits. Connecting, cancelling, dismissing or switching to the QR
 * scanner all finish the activity.
 */
package io.telvetor.sdk.debugfeedback.overlay

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.telvetor.sdk.Telvetor
import io.telvetor.sdk.debugfeedback.internal.Strings
import io.telvetor.sdk.debugfeedback.qr.PairingEnvironment
import io.telvetor.sdk.debugfeedback.qr.QrScannerActivity
import io.telvetor.sdk.debugfeedback.theme.TelvetorGhostButton
import io.telvetor.sdk.debugfeedback.theme.TelvetorSdkTheme

class RoomCodeActivity : ComponentActivity() {

    /**
     * Held on the activity rather than in a remember block, and read and written by the
     * composition through the `code` delegate. Only the text field's onValueChange assigns it,
     * with non-digits removed and the result cut to six, so it always holds zero to six digits.
     * For example, pasting "12a34567" stores "123456".
     */
    private var codeState = mutableStateOf("")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            TelvetorSdkTheme {
                var code by codeState
                // Starts at Prod whenever the content is first composed. relayHost is read again
                // on each recomposition, so the host shown under the chips and the host passed to
                // updateRelay are always the current selection.
                var environment by remember { mutableStateOf(PairingEnvironment.Prod) }
                val relayHost = environment.relayHost
                val focusRequester = remember { FocusRequester() }
                val keyboardController = LocalSoftwareKeyboardController.current

                // The Unit key makes this run once, when the content enters composition. It
                // focuses the hidden field and asks for the keyboard so typing can start at once.
                // If no keyboard controller is available, only focus is requested.
                LaunchedEffect(Unit) {
                    focusRequester.requestFocus()
                    keyboardController?.show()
                }

                AlertDialog(
                    onDismissRequest = { finish() },
                    confirmButton = {
                        TelvetorGhostButton(
                            onClick = {
                                if (code.length == 6) {
                                    // Pairing only happens once exactly 6 digits are entered. With
                                    // no Telvetor instance, nothing is updated, but the dialog
                                    // still closes.
                                    Telvetor.instance?.updateRelay(relayHost, code)
                                    finish()
                                }
                            },
                            enabled = code.length == 6,
                        ) { Text(Strings.roomCodeConnect) }
                    },
                    dismissButton = {
                        TelvetorGhostButton(onClick = { finish() }) { Text(Strings.cancel) }
                    },
                    title = { Text(Strings.roomCodeTitle) },
                    text = {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // 6-digit box
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // Lets the user bring the keyboard back after hiding it,
                                        // since the real text field cannot be seen.
                                        focusRequester.requestFocus()
                                        keyboardController?.show()
                                    },
                                contentAlignment = Alignment.Center,
                            ) {
                                // Hidden text field to capture keyboard input
                                BasicTextField(
                                    value = code,
                                    onValueChange = { newValue ->
                                        code = newValue.filter { it.isDigit() }.take(6)
                                    },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(48.dp)
                                        .focusRequester(focusRequester)
                                        .alpha(0.01f),
                                    textStyle = TextStyle(color = Color.Transparent, fontSize = 16.sp),
                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                    singleLine = true,
                                )

                                // Visible digit boxes
                                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                    // Each cell reads its own position in code, and the cell at
                                    // index code.length is marked active. For example, with code
                                    // "123" the cells show 1, 2 and 3, cell 3 is active, and cells
                                    // 4 and 5 are empty. With all six digits entered, no cell is
                                    // active.
                                    for (i in 0 until 6) {
                                        DigitCell(
                                            char = if (i < code.length) code[i] else null,
                                            isActive = code.length == i,
                                            onClick = {
                                                focusRequester.requestFocus()
                                                keyboardController?.show()
                                            },
                                        )
                                    }
                                }
                            }

                            Spacer(modifier = Modifier.height(12.dp))

                            TelvetorGhostButton(onClick = {
                                launchQrScanner()
                            }) { Text(Strings.menuScanQr) }

                            Spacer(modifier = Modifier.height(8.dp))

                            // Prod / Dev chips; the selection decides the relay host used for pairing.
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Selecting a chip only changes environment and recomposes.
                                // Nothing is sent until Connect is pressed.
                                FilterChip(
                                    selected = environment == PairingEnvironment.Prod,
                                    onClick = { environment = PairingEnvironment.Prod },
                                    label = { Text("Prod") },
                                )
                                FilterChip(
                                    selected = environment == PairingEnvironment.Dev,
                                    onClick = { environment = PairingEnvironment.Dev },
                                    label = { Text("Dev") },
                                )
                            }
                            // Echoes the relay host that Connect would use, and updates as soon as
                            // the chip selection changes.
                            Text(
                                text = relayHost,
                                color = Color.Gray,
                                fontSize = 11.sp,
                            )
                        }
                    },
                )
            }
        }
    }

    /**
     * Opens the scanner and then closes this dialog, so it does not remain behind the scanner. Any
     * digits typed so far are dropped.
     */
    private fun launchQrScanner() {
        QrScannerActivity.launch(this)
        finish()
    }

    companion object {
        /**
         * Entry point for callers that may hold any Context, not only an Activity.
         */
        fun launch(context: Context) {
            val intent = Intent(context, RoomCodeActivity::class.java).apply {
                // Android requires this flag when startActivity is called from a non-Activity
                // context, such as an application context or a service. Without it, that call
                // throws.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }
}
