/*
 * Builds a vertical, rounded, semi-transparent dark menu of five tappable text rows separated by
 * thin dividers, all in code. Each row forwards its tap to a nullable callback property the host
 * assigns, and an unset callback makes the tap do nothing. The isRecording setter rewrites only
 * the first row's label, switching between record and stop. Sizes are given in dp and converted to
 * pixels through the display density.
 */
package io.telvetor.sdk.debugfeedback.overlay

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import io.telvetor.sdk.debugfeedback.internal.Strings

/**
 * Floating menu with buttons for: Record, Screenshot, Builds, Scan QR, Close.
 */
class FloatingMenuView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /**
     * Each callback is read at tap time, so assigning it after construction still takes effect.
     */
    var onRecordClick: (() -> Unit)? = null
    var onScreenshotClick: (() -> Unit)? = null
    var onBuildsClick: (() -> Unit)? = null
    var onScanQrClick: (() -> Unit)? = null
    var onCloseClick: (() -> Unit)? = null

    /**
     * The initial false value does not run the setter; only later assignments relabel the record
     * row, which is built in init.
     */
    var isRecording: Boolean = false
        set(value) {
            field = value
            recordButton.text = if (value) "$EMOJI_STOP  ${Strings.menuStop}" else "$EMOJI_RECORD  ${Strings.menuRecord}"
        }

    /**
     * Kept as a field so the isRecording setter can reach it; assigned once in init.
     */
    private val recordButton: TextView

    companion object {
        // Unicode emojis as escape sequences
        private const val EMOJI_RECORD = "\uD83D\uDD34"   // 🔴
        private const val EMOJI_STOP = "\u23F9\uFE0F"      // ⏹️
        private const val EMOJI_CAMERA = "\uD83D\uDCF7"    // 📷
        private const val EMOJI_BUILDS = "\uD83D\uDEE0\uFE0F" // 🛠️
        private const val EMOJI_QR = "\uD83D\uDCF1"        // 📱
        private const val EMOJI_CLOSE = "\u2715"            // ✕

        /**
         * Alpha 0xE6 is 230 of 255, so the background is about 90% opaque.
         */
        private const val COLOR_MENU_BG = 0xE6303030.toInt()      // Semi-transparent dark
        /**
         * Alpha 0x33 is 51 of 255, a faint white line.
         */
        private const val COLOR_DIVIDER = 0x33FFFFFF.toInt()
    }

    init {
        orientation = VERTICAL
        val padding = dpToPx(8)
        setPadding(padding, padding, padding, padding)

        background = GradientDrawable().apply {
            setColor(COLOR_MENU_BG)
            cornerRadius = dpToPx(12).toFloat()
        }

        elevation = dpToPx(8).toFloat()

        // Record
        recordButton = createButton("$EMOJI_RECORD  ${Strings.menuRecord}") { onRecordClick?.invoke() }
        addView(recordButton)
        // Dividers go only between rows, so none follows the Close row.
        addView(createDivider())

        // Screenshot
        addView(createButton("$EMOJI_CAMERA  ${Strings.menuScreenshot}") { onScreenshotClick?.invoke() })
        addView(createDivider())

        // Builds
        addView(createButton("$EMOJI_BUILDS  ${Strings.menuBuilds}") { onBuildsClick?.invoke() })
        addView(createDivider())

        // Scan QR
        addView(createButton("$EMOJI_QR  ${Strings.menuScanQr}") { onScanQrClick?.invoke() })
        addView(createDivider())

        // Close
        addView(createButton("$EMOJI_CLOSE  ${Strings.menuClose}") { onCloseClick?.invoke() })
    }

    private fun createButton(text: String, onClick: () -> Unit): TextView {
        return TextView(context).apply {
            this.text = text
            textSize = 15f
            setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT
            gravity = Gravity.CENTER_VERTICAL
            val hPad = dpToPx(16)
            val vPad = dpToPx(12)
            setPadding(hPad, vPad, hPad, vPad)
            isClickable = true
            isFocusable = true
            setOnClickListener { onClick() }
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
        }
    }

    private fun createDivider(): View {
        return View(context).apply {
            setBackgroundColor(COLOR_DIVIDER)
            val margin = dpToPx(8)
            // A 1 dp tall line, inset 8 dp from each side.
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(1)).apply {
                setMargins(margin, 0, margin, 0)
            }
        }
    }

    private fun dpToPx(dp: Int): Int {
        // Adding 0.5 before truncation rounds to nearest: at density 1.5, 1 dp gives 1.5 + 0.5 =
        // 2.0, so 2 px.
        return (dp * resources.displayMetrics.density + 0.5f).toInt()
    }
}
