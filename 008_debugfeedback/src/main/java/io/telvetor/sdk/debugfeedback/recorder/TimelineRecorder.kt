/*
 * Collects taps, screen changes, activity lifecycle events and pushed network events into one
 * count- and age-limited buffer, and packages them on request as a timestamped snapshot. attach
 * wraps the window callback, registers lifecycle callbacks and starts screen polling; detach
 * undoes all three, and attach calls it first so one activity is hooked at a time.
 */
package io.telvetor.sdk.debugfeedback.recorder

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Aggregates rolling-buffer event sources into a [TimelineSnapshot].
 *
 * Sources:
 *  - [TimelineEvent.Tap] — via [TouchInterceptingCallback] installed on attached Activity's Window.
 *  - [TimelineEvent.Navigation] — via [screenNameProvider] polling.
 *  - [TimelineEvent.Lifecycle] — via [Application.ActivityLifecycleCallbacks].
 *  - [TimelineEvent.Network] — pushed externally via [pushNetworkEvent].
 */
internal class TimelineRecorder(
    private val maxEvents: Int,
    private val maxAgeSeconds: Int,
    private val screenNameProvider: (() -> String?)?,
) {
    companion object {
        private const val TAG = "TelvetorDebugFeedback"
    }
    /**
     * Seconds become milliseconds as Long, so large values do not overflow Int.
     */
    private val buffer = EventBuffer(maxEvents, maxAgeSeconds * 1000L)
    /**
     * Polling runs off the main thread, so screenNameProvider is also invoked on a background
     * thread; the SupervisorJob keeps one failed job from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var navJob: Job? = null
    private var lastScreen: String? = null

    private var attachedActivity: Activity? = null
    private var originalCallback: Window.Callback? = null
    private var lifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null

    fun attach(activity: Activity) {
        // Re-attaching the same instance returns early, so its callback is never wrapped twice.
        if (attachedActivity === activity) return
        detach()
        attachedActivity = activity

        val window = activity.window
        // With no window callback, attach stops here: the activity is remembered but no taps,
        // lifecycle events or screen changes are recorded.
        val original = window.callback ?: return
        originalCallback = original
        window.callback = TouchInterceptingCallback(original) { x, y -> recordTap(window.decorView, x, y) }

        val app = activity.application
        val cb = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(a: Activity, s: Bundle?) = record(a, "onCreate")
            override fun onActivityStarted(a: Activity) = record(a, "onStart")
            override fun onActivityResumed(a: Activity) = record(a, "onResume")
            override fun onActivityPaused(a: Activity) = record(a, "onPause")
            override fun onActivityStopped(a: Activity) = record(a, "onStop")
            override fun onActivitySaveInstanceState(a: Activity, s: Bundle) = Unit
            override fun onActivityDestroyed(a: Activity) = record(a, "onDestroy")

            private fun record(a: Activity, evt: String) {
                buffer.add(
                    TimelineEvent.Lifecycle(
                        tsMs = System.currentTimeMillis(),
                        screen = currentScreen(),
                        activity = a.javaClass.simpleName,
                        event = evt,
                    ),
                )
            }
        }
        lifecycleCallbacks = cb
        // Registered on the application, so events from every activity are recorded, each named by
        // its own class.
        app.registerActivityLifecycleCallbacks(cb)

        navJob?.cancel()
        if (screenNameProvider != null) {
            navJob = scope.launch {
                // Reads a baseline without recording it, so the first poll does not report a
                // change from null.
                lastScreen = screenNameProvider.invoke()
                while (isActive) {
                    try {
                        val current = screenNameProvider.invoke()
                        // A change from null to a name, or back, also counts as navigation.
                        if (current != lastScreen) {
                            buffer.add(
                                TimelineEvent.Navigation(
                                    tsMs = System.currentTimeMillis(),
                                    screen = current,
                                    from = lastScreen,
                                    to = current,
                                ),
                            )
                            lastScreen = current
                        }
                    } catch (t: Throwable) {
                        Log.w(TAG, "screenNameProvider threw", t)
                    }
                    // A screen entered and left within one 300 ms interval is never seen, so only
                    // the net change is recorded.
                    delay(300)
                }
            }
        }
    }

    fun detach() {
        val activity = attachedActivity ?: return
        attachedActivity = null
        runCatching {
            val window = activity.window
            // The original is restored only while the interceptor is still installed; a callback
            // set later by other code is left in place.
            if (window?.callback is TouchInterceptingCallback) {
                window.callback = originalCallback
            }
        }
        originalCallback = null
        lifecycleCallbacks?.let { cb ->
            runCatching { activity.application.unregisterActivityLifecycleCallbacks(cb) }
        }
        lifecycleCallbacks = null
        navJob?.cancel()
        navJob = null
    }

    /** Records a tap at screen coordinates [x], [y], labelled by the view under it in [root]. */
    fun recordTap(root: View, x: Float, y: Float) {
        // If label resolution throws, the tap is still recorded with a null target.
        val label = runCatching { TapLabelResolver.resolve(root, x, y) }.getOrNull()
        buffer.add(
            TimelineEvent.Tap(
                tsMs = System.currentTimeMillis(),
                screen = currentScreen(),
                x = x.toInt(),
                y = y.toInt(),
                target = label,
            ),
        )
    }

    /**
     * The caller's tsMs is kept, and the buffer's age trim uses it.
     */
    fun pushNetworkEvent(event: TimelineEvent.Network) = buffer.add(event)

    fun snapshot(): TimelineSnapshot = TimelineSnapshot(
        collectedAt = IsoTime.now(),
        windowMs = windowMs,
        screenAtCapture = currentScreen(),
        events = buffer.snapshot(),
    )

    /**
     * Provider exceptions are swallowed and give a null screen.
     */
    private fun currentScreen(): String? = runCatching { screenNameProvider?.invoke() }.getOrNull()

    /**
     * Matches the buffer's age limit, e.g. 30 seconds gives 30000.
     */
    private val windowMs: Long get() = maxAgeSeconds * 1000L

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own UTC formatter.
     */
    private object IsoTime {
        private val fmt = ThreadLocal.withInitial {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
        }
        fun now(): String = fmt.get()!!.format(Date())
    }
}
