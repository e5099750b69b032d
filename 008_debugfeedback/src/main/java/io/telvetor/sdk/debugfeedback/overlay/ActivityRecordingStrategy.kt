package io.telvetor.sdk.debugfeedback.overlay

import android.app.Service
import android.content.Intent

import io.telvetor.sdk.debugfeedback.TelvetorDebugFeedbackSdk
import io.telvetor.sdk.debugfeedback.video.RecorderActivity
import io.telvetor.sdk.debugfeedback.video.RecordingSession

/**
 * [RecordingStrategy] that records through [RecorderActivity], launched from the current
 * foreground Activity or, when there is none, from the application context. Events of
 * [RecordingSession] are forwarded to the registered listener as [RecordingEvent]s.
 */
class ActivityRecordingStrategy : RecordingStrategy {

    /**
     * Held only so release and setEventListener can clear it. Events reach the caller through the
     * closure registered with RecordingSession.
     */
    private var eventListener: ((RecordingEvent) -> Unit)? = null

    /** The closure registered with RecordingSession, so it can be removed again. */
    private var sessionListener: ((RecordingSession.Event) -> Unit)? = null

    /**
     * @param service its application context is used to launch [RecorderActivity] when there is
     *   no current foreground Activity.
     */
    override fun start(service: Service) {
        val activity = TelvetorDebugFeedbackSdk.currentActivity()
        // Prefers the foreground Activity and falls back to the application context when no
        // Activity is current.
        val ctx = activity ?: service.applicationContext
        RecorderActivity.launch(ctx)
    }

    /**
     * @param service the context used to deliver the stop intent to [RecorderActivity].
     */
    override fun stop(service: Service) {
        // Send the stop request to RecorderActivity through the service context.
        val intent = Intent(service, RecorderActivity::class.java).apply {
            // FLAG_ACTIVITY_NEW_TASK is required to start an Activity from a Service context.
            // SINGLE_TOP hands the intent to a RecorderActivity already on top instead of creating
            // another one.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra("io.telvetor.sdk.debugfeedback.video.EXTRA_STOP_REQUESTED", true)
        }
        service.startActivity(intent)
    }

    override fun release() {
        sessionListener?.let { RecordingSession.removeListener(it) }
        sessionListener = null
        eventListener = null
    }

    /**
     * A non-null listener registers a new mapping from RecordingSession events to RecordingEvent.
     * A null listener unregisters it.
     */
    override fun setEventListener(listener: ((RecordingEvent) -> Unit)?) {
        eventListener = listener
        sessionListener?.let { RecordingSession.removeListener(it) }
        sessionListener = if (listener != null) {
            { event: RecordingSession.Event ->
                when (event) {
                    RecordingSession.Event.Stopped -> listener(RecordingEvent.Stopped)
                    RecordingSession.Event.MaxDurationReached -> listener(RecordingEvent.MaxDurationReached)
                    is RecordingSession.Event.Error -> listener(RecordingEvent.Error(event.message))
                }
            }.also { RecordingSession.addListener(it) }
        } else {
            null
        }
    }
}
