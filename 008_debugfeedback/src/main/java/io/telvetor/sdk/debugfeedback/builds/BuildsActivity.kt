/*
 * Hosts the Compose builds screen in its own activity, which closes itself when the screen reports
 * back navigation.
 */
package io.telvetor.sdk.debugfeedback.builds

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import io.telvetor.sdk.debugfeedback.theme.TelvetorSdkTheme

/** Standalone activity hosting the builds screen. */
internal class BuildsActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        setContent {
            TelvetorSdkTheme {
                // Back navigation only finishes this activity, returning to whatever screen sits
                // beneath it.
                BuildsScreen(onBack = { finish() })
            }
        }
    }

    companion object {
        /** Launch BuildsActivity from any context. */
        fun launch(context: Context) {
            val intent = Intent(context, BuildsActivity::class.java).apply {
                // Lets launch work from non-activity contexts such as the application context,
                // which cannot start an activity without this flag.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }
}
