package io.telvetor.sdk.debugfeedback.overlay

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.TextView

import androidx.compose.ui.graphics.toArgb
import androidx.core.graphics.PathParser

import io.telvetor.tokens.TelvetorColors

/**
 * Pure View-based floating bubble.
 *
 * Renders a circular bubble in one of two visual states:
 * - [State.IDLE] — shows a bug vector icon (or a configured other emoji) on a gradient background.
 * - [State.RECORDING] — shows a red pulsing circle with the elapsed time.
 *
 * A small colored dot in the top-right indicates the connection status.
 *
 * This view is entirely View-based; it does NOT extend ComposeView and requires no
 * ViewTreeSavedStateRegistryOwner / ViewTreeLifecycleOwner to be set on it.
 */
internal class BubbleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    private val idleColor: Int = COLOR_IDLE_DEFAULT,
    private val idleEmoji: String = EMOJI_BUG,
) : FrameLayout(context, attrs) {

    /** Visual state of the bubble. */
    enum class State {
        /** App is running, not recording. */
        IDLE,
        /** A recording segment is active. */
        RECORDING,
    }

    var state: State = State.IDLE
        set(value) {
            field = value
            updateAppearance()
        }

    /** Elapsed recording time in seconds. */
    var recordingSeconds: Int = 0
        set(value) {
            field = value
            // While idle only the field is stored; entering RECORDING reads recordingSeconds
            // again, so the label is still current.
            if (state == State.RECORDING) labelView.text = formatTime(value)
        }

    /**
     * Connection status shown as a small colored dot on the bubble corner.
     *
     * - [ConnectionDot.CONNECTED]: status-connected color.
     * - [ConnectionDot.CONNECTING]: status-reconnecting color.
     * - [ConnectionDot.OFFLINE]: gray (default).
     * - [ConnectionDot.ERROR]: status-disconnected color.
     */
    var connectionDot: ConnectionDot = ConnectionDot.OFFLINE
        set(value) {
            field = value
            updateDot()
        }

    // ── Sizes ─────────────────────────────────────────────────────────────────

    private val sizePx: Int = dpToPx(BUBBLE_SIZE_DP)

    // ── Shapes ────────────────────────────────────────────────────────────────

    private val idleBackground: GradientDrawable
    private val recordingBackground: GradientDrawable

    // ── Children ──────────────────────────────────────────────────────────────

    /** Renders the bug vector icon. Fixed intrinsic size, painted white. */
    private val glyphView: BugGlyphView

    /** Text label for recording state (M:SS); in idle state it shows only a custom emoji. */
    private val labelView: TextView

    /**
     * Corner dot that indicates connectivity state.
     * Painted via a [GradientDrawable] oval — no image asset needed.
     */
    private val dotView: View
    private val dotDrawable: GradientDrawable

    init {
        // ── Circular GradientDrawable shapes ──────────────────────────────────
        idleBackground =
            GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(BRAND_GREEN_DARK, idleColor),
            ).apply {
                shape = GradientDrawable.OVAL
            }

        recordingBackground =
            GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(COLOR_RECORDING)
            }

        background = idleBackground
        elevation = dpToPx(6).toFloat()

        // ── Idle glyph (bug vector icon) ────────────────────────────────────
        glyphView = BugGlyphView(context)
        val glyphSize = dpToPx(GLYPH_SIZE_DP)
        addView(
            glyphView,
            LayoutParams(glyphSize, glyphSize).apply {
                gravity = Gravity.CENTER
            },
        )

        // ── Timer label ───────────────────────────────────────────────────────
        labelView =
            TextView(context).apply {
                textSize = 12f
                gravity = Gravity.CENTER
                setTextColor(0xFFFFFFFF.toInt())
                typeface = android.graphics.Typeface.DEFAULT_BOLD
                visibility = GONE
            }
        // MATCH_PARENT lets the centered text use the full bubble width and height.
        addView(labelView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply { gravity = Gravity.CENTER })

        // ── Connection-status dot ─────────────────────────────────────────────
        dotDrawable =
            GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                // connectionDot is initialized above init, so the dot starts in the OFFLINE color.
                setColor(dotColor(connectionDot))
                setStroke(dpToPx(2), 0xFFFFFFFF.toInt())
            }
        dotView =
            View(context).apply {
                background = dotDrawable
                // A non-zero elevation draws the dot above the glyph and label siblings and gives
                // it its own shadow.
                elevation = dpToPx(7).toFloat()
            }
        val dotSize = dpToPx(DOT_SIZE_DP)
        addView(
            dotView,
            LayoutParams(dotSize, dotSize).apply {
                // END with marginEnd puts the dot in the top-left corner in right-to-left layouts.
                gravity = Gravity.TOP or Gravity.END
                marginEnd = dpToPx(2)
                topMargin = dpToPx(2)
            },
        )

        // pulseAnimator is declared below this block, so its null initializer runs after init; an
        // animator started here would lose its reference.
        updateAppearance()
    }

    // Force square measurement.
    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int,
    ) {
        // Both parent specs are ignored, and the view is always measured as an exact square of
        // BUBBLE_SIZE_DP.
        val size = MeasureSpec.makeMeasureSpec(sizePx, MeasureSpec.EXACTLY)
        super.onMeasure(size, size)
    }

    private fun updateAppearance() {
        when (state) {
            State.IDLE -> {
                // The pulse is stopped before the idle background is shown, so alpha is back at 1.
                stopPulse()
                background = idleBackground
                // A configured emoji other than the bug replaces the bug vector icon.
                val customEmoji = idleEmoji != EMOJI_BUG
                glyphView.visibility = if (customEmoji) GONE else VISIBLE
                labelView.visibility = if (customEmoji) VISIBLE else GONE
                if (customEmoji) labelView.text = idleEmoji
            }
            State.RECORDING -> {
                background = recordingBackground
                glyphView.visibility = GONE
                labelView.visibility = VISIBLE
                labelView.text = formatTime(recordingSeconds)
                startPulse()
            }
        }
        invalidate()
    }

    private fun updateDot() {
        dotDrawable.setColor(dotColor(connectionDot))
        dotView.invalidate()
    }

    /**
     * This when is an expression with no else branch, so every ConnectionDot value needs a color
     * here.
     */
    private fun dotColor(dot: ConnectionDot): Int =
        when (dot) {
            ConnectionDot.CONNECTED -> COLOR_DOT_CONNECTED

            ConnectionDot.CONNECTING -> COLOR_DOT_CONNECTING

            ConnectionDot.OFFLINE -> COLOR_DOT_OFFLINE

            ConnectionDot.ERROR -> COLOR_DOT_ERROR
        }

    // ── Pulsing animation (recording state) ──────────────────────────────────

    private var pulseAnimator: ValueAnimator? = null

    private fun startPulse() {
        // The state setter runs updateAppearance on every assignment, even of the same value, so
        // this guard keeps repeated RECORDING sets from stacking animators.
        if (pulseAnimator != null) return
        pulseAnimator =
            ValueAnimator.ofFloat(1f, 0.7f).apply {
                duration = 800L
                repeatMode = ValueAnimator.REVERSE
                repeatCount = ValueAnimator.INFINITE
                interpolator = AccelerateDecelerateInterpolator()
                // The whole bubble's alpha is animated, so the label and connection dot fade along
                // with the background.
                addUpdateListener { alpha = it.animatedValue as Float }
                start()
            }
    }

    private fun stopPulse() {
        pulseAnimator?.cancel()
        pulseAnimator = null
        // cancel() leaves alpha at its last animated value, anywhere between 0.7 and 1, so it is
        // restored here.
        alpha = 1f
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The animator repeats forever, so it is stopped when the view leaves the window.
        stopPulse()
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private fun formatTime(seconds: Int): String {
        // Minutes are not capped at 59: 125 shows "2:05" and 3600 shows "60:00".
        val m = seconds / 60
        val s = seconds % 60
        return "%d:%02d".format(m, s)
    }

    /**
     * Adding 0.5 rounds to the nearest pixel. For example, 14dp at density 2.625 is 36.75, plus
     * 0.5 is 37.25, which becomes 37.
     */
    private fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Renders a bug vector icon scaled to the view's bounds.
     *
     * Draws the bug path with a white fill, no stroke.
     */
    private class BugGlyphView(context: Context) : View(context) {
        private val glyphPaint =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xFFFFFFFF.toInt()
                style = Paint.Style.FILL
            }

        private val bugPath: Path =
            PathParser.createPathFromPathData(BUG_ICON_PATH)

        override fun onDraw(canvas: Canvas) {
            // GLYPH_VIEWPORT is a Float, so this is float division. A 30dp glyph at density 2 is
            // 60px, which gives a scale of 2.5.
            val scale = minOf(width, height) / GLYPH_VIEWPORT
            canvas.save()
            canvas.scale(scale, scale)
            canvas.drawPath(bugPath, glyphPaint)
            canvas.restore()
        }
    }

    companion object {
        /** Total bubble diameter in dp. */
        const val BUBBLE_SIZE_DP = 56
        private const val GLYPH_SIZE_DP = 30

        /** Diameter of the connection-status dot in dp. */
        private const val DOT_SIZE_DP = 14

        /** Viewport size of the bug vector path (24×24). */
        private const val GLYPH_VIEWPORT = 24f

        /** Default idle emoji. */
        private const val EMOJI_BUG = "🐞"

        /** Bug icon vector path (24×24 viewport). */
        private const val BUG_ICON_PATH =
            "M20,8h-2.81c-0.45,-0.78 -1.07,-1.45 -1.82,-1.96L17,4.41 15.59,3l-2.17,2.17" +
                "C12.96,5.06 12.49,5 12,5c-0.49,0 -0.96,0.06 -1.41,0.17L8.41,3 7,4.41l1.62,1.63" +
                "C7.88,6.55 7.26,7.22 6.81,8H4v2h2.09c-0.05,0.33 -0.09,0.66 -0.09,1v1H4v2h2v1" +
                "c0,0.34 0.04,0.67 0.09,1H4v2h2.81c1.04,1.79 2.97,3 5.19,3s4.15,-1.21 5.19,-3H20" +
                "v-2h-2.09c0.05,-0.33 0.09,-0.66 0.09,-1v-1h2v-2h-2v-1" +
                "c0,-0.34 -0.04,-0.67 -0.09,-1H20V8zM14,16h-4v-2h4v2zM14,12h-4v-2h4v2z"

        // Default idle-state gradient using centralized design tokens.
        private val BRAND_GREEN_DARK = TelvetorColors.accent.toArgb()
        /**
         * Used as a constructor default, so any caller-supplied idleColor replaces only the
         * gradient's end color.
         */
        private val COLOR_IDLE_DEFAULT = TelvetorColors.primaryContainer.toArgb()
        private val COLOR_RECORDING = 0xFFD32F2F.toInt()

        // Connection-status dot colors.
        private val COLOR_DOT_CONNECTED = TelvetorColors.statusConnected.toArgb()
        private val COLOR_DOT_CONNECTING = TelvetorColors.statusReconnecting.toArgb()
        private val COLOR_DOT_OFFLINE = 0xFF9E9E9E.toInt()
        private val COLOR_DOT_ERROR = TelvetorColors.statusDisconnected.toArgb()
    }
}
