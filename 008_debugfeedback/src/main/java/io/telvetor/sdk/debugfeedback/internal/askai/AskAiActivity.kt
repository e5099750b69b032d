/*
 * Shows the Ask AI screen in a separate Compose activity, started from any Context through launch.
 * onCreate captures the activity that was current before this one and hands it to AskAiScreen. The
 * screen's close callback finishes this activity.
 */
package io.telvetor.sdk.debugfeedback.internal.askai

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import io.telvetor.sdk.debugfeedback.TelvetorDebugFeedbackSdk
import io.telvetor.sdk.debugfeedback.theme.TelvetorSdkTheme

internal class AskAiActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Still the app's activity: this one is not resumed yet.
        val hostActivity = TelvetorDebugFeedbackSdk.currentActivity()
        setContent {
            TelvetorSdkTheme {
                AskAiScreen(onClose = { finish() }, hostActivity = hostActivity)
            }
        }
    }

    companion object {
        fun launch(context: Context) {
            val intent = Intent(context, AskAiActivity::class.java)
            // Lets launch work from a non-Activity context such as the application, where
            // startActivity would otherwise throw.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
