/*
 * Runs a foreground service that keeps a draggable bubble window, and on demand a menu window, on
 * screen over other apps. onCreate posts the notification, adds the bubble and starts collecting
 * the connection state. Later intents re-post the notification, stop the service or open the menu.
 * The menu is rebuilt from menuItems() each time it opens, and state changes relabel its open
 * items through updateItem using the shared keys. Recording is driven by the strategy's events,
 * which reset the bubble, and a self-reposting one-second tick drives the on-bubble timer.
 */
package io.telvetor.sdk.debugfeedback.overlay

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import io.telvetor.sdk.Telvetor
import io.telvetor.sdk.TelvetorConnectionState
import io.telvetor.sdk.debugfeedback.TelvetorDebugFeedbackSdk
import io.telvetor.sdk.debugfeedback.builds.BuildsActivity
import io.telvetor.sdk.debugfeedback.internal.Strings
import io.telvetor.sdk.debugfeedback.internal.askai.AskAiActivity
import io.telvetor.sdk.debugfeedback.issues.IssuesActivity
import io.telvetor.sdk.debugfeedback.qr.QrScannerActivity
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Foreground service that shows the floating [BubbleView] over other apps. Dragging moves it; a
 * tap opens [BubbleMenuView] beside it (Record/Stop, Screenshot, Issues, Builds, Ask AI,
 * Connect/Disconnect, Scan QR, Close). Subclasses supply the notification settings and the
 * screenshot and recording strategies, and react to their results.
 */
abstract class BaseBubbleService : Service() {

    protected abstract fun createConfig(): BubbleServiceConfig
    protected abstract fun createScreenshotStrategy(): ScreenshotStrategy
    protected abstract fun createRecordingStrategy(): RecordingStrategy
    /**
     * Called after the bubble has been reset to idle, with the path carried by
     * RecordingEvent.Completed.
     */
    protected abstract fun onRecordingCompleted(videoPath: String)
    /**
     * Called on the main dispatcher with a non-null result only; a null or thrown capture shows a
     * toast instead.
     */
    protected abstract fun onScreenshotCaptured(result: ScreenshotResult)
    /** Intent action that starts (or re-shows) the bubble. */
    protected abstract fun actionStart(): String
    /** Intent action that removes the bubble and stops the service. */
    protected abstract fun actionStop(): String

    /** Called for every [actionStart] intent, after the bubble is shown. */
    protected open fun onServiceStartAction(intent: Intent) {}

    /**
     * These are lazy, so the subclass factories run on first use rather than during construction.
     * For config, first use is startInForeground inside onCreate.
     */
    private val config by lazy { createConfig() }
    private val screenshotStrategy by lazy { createScreenshotStrategy() }
    private val recordingStrategy by lazy { createRecordingStrategy() }
    /**
     * Runs on the main dispatcher, so collected states and screenshot results touch views on the
     * UI thread. SupervisorJob keeps one failing child from cancelling the others. onDestroy
     * cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var windowManager: WindowManager
    private var bubbleView: BubbleView? = null
    private var menuView: BubbleMenuView? = null
    private lateinit var bubbleParams: WindowManager.LayoutParams
    /**
     * isRecording picks the Record item's action and label. isConnected picks between
     * disconnecting and opening room-code entry.
     */
    private var isRecording = false
    private var recordingSeconds = 0
    private var isConnected = false

    /**
     * Adds one second and reposts itself, so once posted it fires every second until stopTimer
     * removes it.
     */
    private val tick = object : Runnable {
        override fun run() {
            setRecordingSeconds(recordingSeconds + 1)
            handler.postDelayed(this, 1_000L)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        startInForeground()
        showBubble()
        // With no Telvetor instance nothing is collected: isConnected stays false and the Connect
        // item opens room-code entry.
        Telvetor.instance?.connectionState?.let { state ->
            scope.launch {
                state.collect { s ->
                    isConnected = s is TelvetorConnectionState.Connected
                    bubbleView?.connectionDot = s.toConnectionDot()
                    // Only an open menu is relabelled here; a closed menu gets the current label
                    // from menuItems() when it next opens.
                    menuView?.updateItem(KEY_CONNECT, EMOJI_CONNECT, if (isConnected) Strings.menuDisconnect else Strings.menuConnect)
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            actionStart() -> {
                // Each startForegroundService call must be answered with startForeground.
                startInForeground()
                onServiceStartAction(intent)
            }
            actionStop() -> stopSelf()
            // Sent by the notification's content intent built in startInForeground.
            ACTION_OPEN_MENU -> showMenu()
        }
        // If the system kills the service it is not recreated; the bubble returns only with a new
        // start intent.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // The timer is stopped first so no tick writes to a view being removed. Each risky step
        // sits in runCatching so one failure does not skip the rest of the teardown. scope.cancel
        // ends the connection collector and any screenshot still in flight.
        stopTimer()
        runCatching { recordingStrategy.release() }
        scope.cancel()
        hideMenu()
        bubbleView?.let { runCatching { windowManager.removeView(it) } }
        bubbleView = null
        super.onDestroy()
    }

    // ── Recording state ─────────────────────────────────────────────────────

    protected fun setRecording(recording: Boolean) {
        isRecording = recording
        bubbleView?.state = if (recording) BubbleView.State.RECORDING else BubbleView.State.IDLE
        // Changes the label only if the menu is open.
        menuView?.updateItem(KEY_RECORD, if (recording) EMOJI_STOP else EMOJI_RECORD, if (recording) Strings.menuStop else Strings.menuRecord)
    }

    protected fun setRecordingSeconds(seconds: Int) {
        recordingSeconds = seconds
        bubbleView?.recordingSeconds = seconds
    }

    protected fun stopTimer() {
        handler.removeCallbacks(tick)
    }

    private fun startRecording() {
        // The listener is set before start so an event raised during start is not lost.
        // MaxDurationReached only requests a stop; the Stopped, Error or Completed event that
        // follows resets the UI.
        recordingStrategy.setEventListener { event ->
            when (event) {
                RecordingEvent.Stopped -> onRecordingStopped()
                RecordingEvent.MaxDurationReached -> stopRecording()
                is RecordingEvent.Error -> {
                    onRecordingStopped()
                    Toast.makeText(this, Strings.recordingFailed(event.message), Toast.LENGTH_LONG).show()
                }
                is RecordingEvent.Completed -> {
                    onRecordingStopped()
                    onRecordingCompleted(event.path)
                }
            }
        }
        recordingStrategy.start(this)
        setRecording(true)
        setRecordingSeconds(0)
        // Removing any pending tick before posting keeps a single chain running. With two chains
        // the timer would read 0, 2, 4 instead of 0, 1, 2.
        stopTimer()
        handler.postDelayed(tick, 1_000L)
    }

    /** Asks the recording strategy to stop; the outcome arrives as a [RecordingEvent]. */
    protected open fun stopRecording() {
        recordingStrategy.stop(this)
    }

    /** Puts the bubble back to idle once a recording has ended. */
    protected fun onRecordingStopped() {
        setRecording(false)
        setRecordingSeconds(0)
        stopTimer()
    }

    // ── Actions ─────────────────────────────────────────────────────────────

    private fun takeScreenshot() {
        // The menu window is removed before the capture begins.
        hideMenu()
        scope.launch {
            // A thrown exception and a null result both end in the same failure toast.
            val result = runCatching { screenshotStrategy.capture(this@BaseBubbleService) }.getOrNull()
            if (result != null) {
                onScreenshotCaptured(result)
            } else {
                Toast.makeText(this@BaseBubbleService, Strings.menuScreenshot + ": —", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Built anew on each showMenu, so labels reflect isRecording and isConnected at the moment the
     * menu opens. The record and connect keys must equal KEY_RECORD and KEY_CONNECT for updateItem
     * to find those entries.
     */
    private fun menuItems(): List<MenuItem> = listOf(
        MenuItem(KEY_RECORD, if (isRecording) EMOJI_STOP else EMOJI_RECORD, if (isRecording) Strings.menuStop else Strings.menuRecord) {
            hideMenu()
            if (isRecording) stopRecording() else startRecording()
        },
        MenuItem("screenshot", "\uD83D\uDCF7", Strings.menuScreenshot) { takeScreenshot() },
        MenuItem("issues", "\uD83D\uDCCB", Strings.menuIssues) { hideMenu(); IssuesActivity.launch(this) },
        MenuItem("builds", "\uD83D\uDEE0\uFE0F", Strings.menuBuilds) { hideMenu(); BuildsActivity.launch(this) },
        MenuItem("ask_ai", "\uD83E\uDD16", Strings.menuAskAi) { hideMenu(); AskAiActivity.launch(this) },
        MenuItem(KEY_CONNECT, EMOJI_CONNECT, if (isConnected) Strings.menuDisconnect else Strings.menuConnect) {
            hideMenu()
            if (isConnected) Telvetor.instance?.disconnect() else RoomCodeActivity.launch(this)
        },
        MenuItem("scan_qr", "\uD83D\uDCF1", Strings.menuScanQr) { hideMenu(); QrScannerActivity.launch(this) },
        MenuItem("close", "\u2715", Strings.menuClose) { stopSelf() },
    )

    // ── Overlay windows ─────────────────────────────────────────────────────

    @SuppressLint("ClickableViewAccessibility")
    private fun showBubble() {
        val view = BubbleView(this, idleColor = config.bubbleIdleColor, idleEmoji = config.bubbleIdleEmoji)
        bubbleParams = overlayParams().apply {
            // Offsets are measured from the top-left because gravity is TOP|START. This puts the
            // bubble one bubble width plus 8 dp in from the right edge, a third of the way down.
            x = resources.displayMetrics.widthPixels - dp(BubbleView.BUBBLE_SIZE_DP + 8)
            y = resources.displayMetrics.heightPixels / 3
        }
        // These hold the finger and bubble positions at ACTION_DOWN. Each move places the bubble
        // at its start plus the total finger travel, so per-event rounding does not accumulate.
        var downX = 0f
        var downY = 0f
        var startX = 0
        var startY = 0
        view.setOnTouchListener { _, e ->
            when (e.actionMasked) {
                // Returning true for ACTION_DOWN is what makes the view receive the MOVE and UP
                // events that follow.
                MotionEvent.ACTION_DOWN -> {
                    downX = e.rawX; downY = e.rawY; startX = bubbleParams.x; startY = bubbleParams.y
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    bubbleParams.x = startX + (e.rawX - downX).toInt()
                    bubbleParams.y = startY + (e.rawY - downY).toInt()
                    runCatching { windowManager.updateViewLayout(view, bubbleParams) }
                    // The menu is placed relative to the bubble's old position, so any drag closes
                    // it.
                    if (menuView != null) hideMenu()
                    true
                }
                MotionEvent.ACTION_UP -> {
                    // A finger that barely moved is a tap.
                    if (abs(e.rawX - downX) < dp(8) && abs(e.rawY - downY) < dp(8)) {
                        // The bubble's own window is outside the activity's, so its tap joins the timeline here.
                        TelvetorDebugFeedbackSdk.currentTimelineRecorder()?.recordTap(view, e.rawX, e.rawY)
                        // At density 2.625, dp(8) is 21 px: a release 15 px from the down point is
                        // a tap, while 25 px is not. A drag that ends back near its start also
                        // counts as a tap.
                        onBubbleTap()
                    }
                    true
                }
                else -> false
            }
        }
        windowManager.addView(view, bubbleParams)
        bubbleView = view
    }

    private fun onBubbleTap() {
        when {
            // Checks run in order. If tapWhileRecordingStops is false, a tap during recording just
            // toggles the menu, whose Record item then reads Stop.
            isRecording && config.tapWhileRecordingStops -> stopRecording()
            menuView != null -> hideMenu()
            else -> showMenu()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun showMenu() {
        // Keeps a repeated tap or ACTION_OPEN_MENU from adding a second menu window.
        if (menuView != null || bubbleView == null) return
        val menu = BubbleMenuView(this)
        menu.setItems(menuItems())
        val screenWidth = resources.displayMetrics.widthPixels
        val params = overlayParams().apply {
            // This flag makes the system deliver ACTION_OUTSIDE to the menu for touches outside
            // its window, which the listener below turns into hideMenu.
            flags = flags or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
            // Beside the bubble, on whichever side has more room.
            x = if (bubbleParams.x > screenWidth / 2) (bubbleParams.x - dp(220)).coerceAtLeast(0) else bubbleParams.x + dp(BubbleView.BUBBLE_SIZE_DP + 8)
            // Example at width 1080 and density 2.625: a bubble at x = 900 is past 540, so the
            // menu goes to 900 − dp(220) = 900 − 578 = 322. A left-side result below 0 is clamped
            // to 0.
            y = bubbleParams.y
        }
        menu.setOnTouchListener { _, e ->
            if (e.actionMasked == MotionEvent.ACTION_OUTSIDE) {
                hideMenu()
                true
            } else {
                false
            }
        }
        windowManager.addView(menu, params)
        menuView = menu
    }

    private fun hideMenu() {
        // Safe to call with no menu open; a failed removal is swallowed and the field is still
        // cleared.
        menuView?.let { runCatching { windowManager.removeView(it) } }
        menuView = null
    }

    /**
     * TYPE_APPLICATION_OVERLAY needs the overlay permission. NOT_FOCUSABLE leaves key input to the
     * app beneath, and LAYOUT_NO_LIMITS lets the window extend past the screen edges.
     */
    private fun overlayParams() = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        PixelFormat.TRANSLUCENT,
    ).apply { gravity = Gravity.TOP or Gravity.START }

    private fun startInForeground() {
        val nm = getSystemService(NotificationManager::class.java)
        // Creating a channel whose id already exists does not duplicate it, so running this on
        // every start intent is harmless.
        nm?.createNotificationChannel(NotificationChannel(config.channelId, config.notificationTitle, NotificationManager.IMPORTANCE_LOW))
        // Tapping the notification opens the menu.
        val open = PendingIntent.getService(
            this,
            0,
            Intent(this, javaClass).setAction(ACTION_OPEN_MENU),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The content intent targets javaClass, the concrete subclass, so a tap comes back to this
        // service's onStartCommand as ACTION_OPEN_MENU.
        val notification = Notification.Builder(this, config.channelId)
            .setContentTitle(config.notificationTitle)
            .setContentText(config.notificationText)
            .setSmallIcon(config.notificationIcon)
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        // From API 34 a foreground service must pass its type; here that is special use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(config.notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(config.notificationId, notification)
        }
    }

    /**
     * Converts dp to pixels, rounding to nearest: 8 dp at density 2.625 is 21.0 + 0.5 = 21.5,
     * truncated to 21.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    companion object {
        /** Intent action that opens the bubble menu. */
        const val ACTION_OPEN_MENU = "io.telvetor.sdk.debugfeedback.overlay.OPEN_MENU"

        // These keys tie menuItems() entries to later updateItem calls and must stay equal on both
        // sides.
        private const val KEY_RECORD = "record"
        private const val KEY_CONNECT = "connect"
        private const val EMOJI_RECORD = "\uD83D\uDD34"
        private const val EMOJI_STOP = "\u23F9\uFE0F"
        private const val EMOJI_CONNECT = "\uD83D\uDD17"
    }
}
