/*
 * Builds a floating vertical menu of tappable text rows, one per MenuItem, with inset dividers
 * between rows, on a rounded, elevated and partly transparent background. setItems rebuilds every
 * child view and the key-to-button map. updateItem and setItemVisible then find rows through that
 * map, so they only act on rows given a non-empty key in the latest setItems call, and they do
 * nothing for unknown keys. All sizes are given in dp and converted to pixels.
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

import androidx.compose.ui.graphics.toArgb

import io.telvetor.tokens.TelvetorColors

/**
 * Custom [LinearLayout] that displays the bubble menu — a vertical list of action
 * buttons.
 *
 * Each item is a [MenuItem] with an emoji icon, label, and click handler.
 */
internal class BubbleMenuView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /**
     * Refilled on each setItems call; rows with an empty key are never stored, so they cannot be
     * relabelled or hidden later.
     */
    private val buttonsByKey = mutableMapOf<String, TextView>()

    init {
        orientation = VERTICAL
        val padding = dpToPx(8)
        setPadding(padding, padding, padding, padding)

        // Rounded background with 90 % opacity
        background = GradientDrawable().apply {
            setColor(COLOR_MENU_BG)
            cornerRadius = dpToPx(12).toFloat()
        }
        elevation = dpToPx(8).toFloat()
    }

    /**
     * Replaces the menu items.
     */
    fun setItems(items: List<MenuItem>) {
        removeAllViews()
        // Clearing drops buttons from the previous list, so keys that are no longer present stop
        // matching instead of pointing at detached views.
        buttonsByKey.clear()

        items.forEachIndexed { index, item ->
            val btn = createButton(item.emoji + "  " + item.label, item.onClick)
            // With duplicate keys the later row wins, so updates reach only that one.
            if (item.key.isNotEmpty()) {
                buttonsByKey[item.key] = btn
            }
            addView(btn)
            // Divider between items (not after last)
            if (index < items.lastIndex) {
                addView(createDivider())
            }
        }
    }

    fun updateItem(key: String, emoji: String, label: String) {
        buttonsByKey[key]?.text = "$emoji  $label"
    }

    fun setItemVisible(key: String, visible: Boolean) {
        // GONE frees the row's space, but its neighbouring divider stays visible.
        buttonsByKey[key]?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun createButton(text: String, onClick: () -> Unit): TextView {
        return TextView(context).apply {
            this.text = text
            textSize = 15f
            setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT
            gravity = Gravity.CENTER_VERTICAL
            val hPadding = dpToPx(16)
            val vPadding = dpToPx(12)
            setPadding(hPadding, vPadding, hPadding, vPadding)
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
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(1)).apply {
                setMargins(dpToPx(8), 0, dpToPx(8), 0)
            }
        }
    }

    private fun dpToPx(dp: Int): Int {
        val density = resources.displayMetrics.density
        // Adding 0.5 before truncation rounds to the nearest pixel: 1 dp at density 1.5 gives 1.5
        // + 0.5 = 2 px.
        return (dp * density + 0.5f).toInt()
    }

    companion object {
        /** Menu background: `TelvetorColors.onSurface` with alpha 0xE6 as an ARGB int. */
        private val COLOR_MENU_BG = (0xE6 shl 24) or (TelvetorColors.onSurface.toArgb() and 0x00FFFFFF)

        /**
         * White with alpha 0x33, about 20 % opacity.
         */
        private const val COLOR_DIVIDER = 0x33FFFFFF
    }
}
