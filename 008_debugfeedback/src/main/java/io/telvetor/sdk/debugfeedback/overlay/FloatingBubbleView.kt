/*
 * Draws a circular amber bubble and turns it into a red, pulsing timer while state is RECORDING.
 * Setting state reruns updateAppearance, which sets colour, label text and size, and starts or
 * stops the alpha animator. Setting recordingSeconds only rewrites the label while recording.
 * Detaching from the window cancels the animator.
 */
package io.telvetor.sdk.debugfeedback.overlay

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.TextView

/**
 * Floating debug bubble. While recording, the bubble turns red, pulses and
 * shows the elapsed time (m:ss) instead of the bug emoji.
 *
 * The view always measures itself to a fixed square of BUBBLE_SIZE_DP.
 */
class FloatingBubbleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    enum class State { IDLE, RECORDING }

    companion object {
        const val BUBBLE_SIZE_DP = 56
        private const val EMOJI_BUG = "🐞"
        // Amber background for idle
        private const val COLOR_IDLE = 0xFFFFA000.toInt()
        // Solid red for recording
        private const val COLOR_RECORDING = 0xFFD32F2F.toInt()
    }

    var state: State = State.IDLE
        set(value) {
            // Every assignment reapplies the appearance, even when the value has not changed;
            // startPulse skips its work if an animator already exists.
            field = value
            updateAppearance()
        }

    /** Elapsed seconds shown as m:ss during RECORDING. */
    var recordingSeconds: Int = 0
        set(value) {
            field = value
            // While IDLE the seconds are stored but the emoji stays; updateAppearance reads the
            // stored value when RECORDING begins.
            if (state == State.RECORDING) {
                labelView.text = formatTime(value)
            }
        }

    private val sizePx = BUBBLE_SIZE_DP.dpToPx()
    private val labelView: TextView
    private val bgDrawable: GradientDrawable
    private var pulseAnimator: ValueAnimator? = null

    init {
        bgDrawable = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(COLOR_IDLE)
        }
        background = bgDrawable
        elevation = 6.dpToPx().toFloat()

        labelView = TextView(context).apply {
            text = EMOJI_BUG
            textSize = 24f
            gravity = Gravity.CENTER
            setTextColor(0xFFFFFFFF.toInt())
            typeface = Typeface.DEFAULT_BOLD
        }

        val lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        ).apply { gravity = Gravity.CENTER }

        addView(labelView, lp)
        // Needed because the state property's initial value does not run its setter.
        updateAppearance()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Both dimensions are forced to exactly sizePx whatever the parent allows, so the label is
        // measured inside that square.
        val size = MeasureSpec.makeMeasureSpec(sizePx, MeasureSpec.EXACTLY)
        super.onMeasure(size, size)
    }

    private fun updateAppearance() {
        when (state) {
            State.IDLE -> {
                stopPulse()
                bgDrawable.setColor(COLOR_IDLE)
                labelView.text = EMOJI_BUG
                labelView.textSize = 24f
            }
            State.RECORDING -> {
                bgDrawable.setColor(COLOR_RECORDING)
                labelView.text = formatTime(recordingSeconds)
                labelView.textSize = 12f
                startPulse()
            }
        }
        invalidate()
    }

    private fun startPulse() {
        if (pulseAnimator != null) return
        pulseAnimator = ValueAnimator.ofFloat(1f, 0.7f).apply {
            duration = 800
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
            // Alpha is set on the whole view, so the background and label fade together from 1 to
            // 0.7 and back every 800 ms.
            addUpdateListener { anim ->
                alpha = anim.animatedValue as Float
            }
            start()
        }
    }

    private fun stopPulse() {
        pulseAnimator?.cancel()
        pulseAnimator = null
        // Cancelling leaves alpha at the last animated value, so it is restored explicitly.
        alpha = 1f
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // State stays RECORDING after this, and the pulse only restarts when state is assigned
        // again.
        stopPulse()
    }

    private fun formatTime(seconds: Int): String {
        // Example: 125 seconds gives m=2 and s=5, shown as "2:05"; 60 minutes or more just widens
        // the minutes.
        val m = seconds / 60
        val s = seconds % 60
        return "%d:%02d".format(m, s)
    }

    private fun Int.dpToPx(): Int =
        (this * resources.displayMetrics.density + 0.5f).toInt()
}
