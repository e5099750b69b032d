/*
 * Shows one task's detail screen in its own activity. The launch helper puts the task id into the
 * intent under a private key, and onCreate reads it back. It then passes the id to the screen
 * along with a back action that finishes the activity.
 */
package io.telvetor.sdk.debugfeedback.issues

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import io.telvetor.sdk.debugfeedback.theme.TelvetorSdkTheme

/** Hosts [TaskDetailScreen]. Launched via [launch]. */
class TaskDetailActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // When the extra is missing, the id falls back to an empty string rather than null, so the
        // screen gets a String in every case.
        val taskId = intent.getStringExtra(EXTRA_TASK_ID) ?: ""
        setContent {
            TelvetorSdkTheme {
                TaskDetailScreen(taskId = taskId, onBack = { finish() })
            }
        }
    }

    companion object {
        private const val EXTRA_TASK_ID = "taskId"

        /**
         * Opens the task detail screen for [taskId] in a new task (FLAG_ACTIVITY_NEW_TASK).
         */
        fun launch(context: Context, taskId: String) {
            context.startActivity(
                Intent(context, TaskDetailActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(EXTRA_TASK_ID, taskId)
            )
        }
    }
}
