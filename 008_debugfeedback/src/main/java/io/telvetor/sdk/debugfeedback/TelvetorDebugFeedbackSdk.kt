package io.telvetor.sdk.debugfeedback

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.os.Bundle
import androidx.compose.runtime.Composable
import io.telvetor.sdk.debugfeedback.consent.ConsentPolicyBridge
import io.telvetor.sdk.debugfeedback.internal.AskAiOverlay
import io.telvetor.sdk.debugfeedback.internal.DebugFeedbackOverlayImpl
import io.telvetor.sdk.debugfeedback.issues.BugReportRepository
import io.telvetor.sdk.debugfeedback.overlay.FloatingBubbleService
import io.telvetor.sdk.debugfeedback.overlay.OverlayPermissionHelper
import io.telvetor.sdk.debugfeedback.platform.initFileSystem
import io.telvetor.sdk.debugfeedback.recorder.TimelineRecorder
import java.lang.ref.WeakReference

/**
 * Host-facing entry points for the debug feedback overlay SDK.
 */
object TelvetorDebugFeedbackSdk {
    private const val SHORTCUT_ID = "telvetor_debug_feedback"

    @Volatile private var config = DebugFeedbackConfig()
    @Volatile private var appContext: Context? = null
    /** Weak, so a destroyed activity is never kept alive by the SDK. */
    @Volatile private var activityRef: WeakReference<Activity>? = null
    @Volatile private var timelineRecorder: TimelineRecorder? = null
    private var lifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null

    /**
     * Enables the feedback SDK for the current process: keeps [config] and the app context,
     * follows the resumed activity, prepares the local issues inbox, starts receiving the central
     * consent policy and, with [DebugFeedbackConfig.collectTimeline], records the timeline.
     */
    fun init(activity: Activity, config: DebugFeedbackConfig = DebugFeedbackConfig()) {
        this.config = config
        appContext = activity.applicationContext
        activityRef = WeakReference(activity)
        if (lifecycleCallbacks == null) {
            val cb = object : Application.ActivityLifecycleCallbacks {
                override fun onActivityCreated(a: Activity, s: Bundle?) = Unit
                override fun onActivityStarted(a: Activity) = Unit
                override fun onActivityResumed(a: Activity) {
                    activityRef = WeakReference(a)
                    timelineRecorder?.attach(a)
                }
                override fun onActivityPaused(a: Activity) = Unit
                override fun onActivityStopped(a: Activity) = Unit
                override fun onActivitySaveInstanceState(a: Activity, s: Bundle) = Unit
                override fun onActivityDestroyed(a: Activity) {
                    if (activityRef?.get() === a) activityRef = null
                }
            }
            lifecycleCallbacks = cb
            activity.application.registerActivityLifecycleCallbacks(cb)
        }
        initFileSystem(activity)
        BugReportRepository.init()
        ConsentPolicyBridge.attach()
        timelineRecorder?.detach()
        timelineRecorder = if (config.collectTimeline) {
            TimelineRecorder(config.timelineMaxEvents, config.timelineMaxAgeSeconds, config.screenNameProvider)
                .also { it.attach(activity) }
        } else {
            null
        }
    }

    /**
     * Updates runtime configuration after [init] has already been called.
     */
    fun updateConfig(config: DebugFeedbackConfig) {
        this.config = config
    }

    /**
     * Starts the floating bubble. Without the overlay permission it opens the system screen that
     * grants it instead and returns false; returns true when the bubble service was started.
     */
    fun startOverlay(activity: Activity): Boolean {
        if (!OverlayPermissionHelper.canDrawOverlays(activity)) {
            OverlayPermissionHelper.requestPermission(activity)
            return false
        }
        FloatingBubbleService.start(activity)
        return true
    }

    /**
     * Registers a home screen shortcut (a dynamic launcher shortcut) that opens the bubble menu
     * through [TelvetorShortcutActivity].
     */
    fun registerHomeScreenShortcut(activity: Activity) {
        val manager = activity.getSystemService(ShortcutManager::class.java) ?: return
        val intent = Intent(activity, TelvetorShortcutActivity::class.java).setAction(Intent.ACTION_VIEW)
        val shortcut = ShortcutInfo.Builder(activity, SHORTCUT_ID)
            .setShortLabel("Telvetor")
            .setLongLabel("Telvetor debug feedback")
            .setIcon(Icon.createWithResource("android", android.R.drawable.ic_menu_report_image))
            .setIntent(intent)
            .build()
        manager.addDynamicShortcuts(listOf(shortcut))
    }

    /**
     * Composable overlay entry point: the in-app feedback button and the Ask AI button.
     */
    @Composable
    fun Overlay() {
        DebugFeedbackOverlayImpl()
        AskAiOverlay()
    }

    /** The config given to [init] or [updateConfig], or the defaults before either. */
    fun currentConfig(): DebugFeedbackConfig = config

    /** The activity last resumed in the host app, if it still exists. */
    fun currentActivity(): Activity? = activityRef?.get()

    /** The application context bound by [init], or null before it. */
    fun currentAppContext(): Context? = appContext

    internal fun currentTimelineRecorder(): TimelineRecorder? = timelineRecorder
}
