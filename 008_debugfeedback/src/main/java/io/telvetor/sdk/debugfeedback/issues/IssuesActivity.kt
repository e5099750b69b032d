/*
 * Hosts the issues list screen in its own activity under the SDK theme. Other code opens it with
 * the companion's launch helper, which needs only a Context, and the screen's back action closes
 * the activity.
 */
package io.telvetor.sdk.debugfeedback.issues

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import io.telvetor.sdk.debugfeedback.theme.TelvetorSdkTheme

/** Hosts [IssuesScreen]. Launched via [launch]. */
class IssuesActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            TelvetorSdkTheme {
                IssuesScreen(onBack = { finish() })
            }
        }
    }

    companion object {
        /**
         * Opens the issues screen in a new task (FLAG_ACTIVITY_NEW_TASK).
         */
        fun launch(context: Context) {
            // The new-task flag lets launch start this activity from a context that is not itself
            // an activity.
            val intent = Intent(context, IssuesActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
