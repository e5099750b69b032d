/*
 * Finds the innermost shown view whose on-screen bounds contain a touch point and turns it into a
 * short label, falling back from description to text to resource entry name to class name.
 */
package io.telvetor.sdk.debugfeedback.recorder

import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * Resolves the human label of a view tapped at given coordinates.
 *
 * Precedence (highest → lowest):
 * 1. `contentDescription`
 * 2. TextView's rendered text
 * 3. Resource id entry name (e.g. `login_button`)
 * 4. View class simple name
 */
internal object TapLabelResolver {
    fun resolve(root: View, x: Float, y: Float): String? {
        // Fractional coordinates are truncated, and a miss on the root yields null rather than a
        // label.
        val target = deepestVisibleAt(root, x.toInt(), y.toInt()) ?: return null
        return extractLabel(target)
    }

    private fun deepestVisibleAt(view: View, x: Int, y: Int): View? {
        // A view that is not shown is skipped together with all its descendants.
        if (!view.isShown) return null
        val loc = IntArray(2)
        view.getLocationOnScreen(loc)
        val vx = loc[0]
        val vy = loc[1]
        // Bounds come from getLocationOnScreen, so x and y must be screen coordinates; edges are
        // inclusive, e.g. a view at x 0 with width 100 accepts x 100.
        if (x < vx || y < vy || x > vx + view.width || y > vy + view.height) return null
        if (view is ViewGroup) {
            // Children are scanned last to first, so the topmost drawn sibling wins where siblings
            // overlap.
            for (i in (view.childCount - 1) downTo 0) {
                val child = view.getChildAt(i) ?: continue
                val hit = deepestVisibleAt(child, x, y)
                if (hit != null) return hit
            }
        }
        return view
    }

    private fun extractLabel(view: View): String {
        view.contentDescription?.toString()?.takeIf { it.isNotBlank() }?.let { return it }
        if (view is TextView) {
            view.text?.toString()?.takeIf { it.isNotBlank() }?.let { return it }
        }
        if (view.id != View.NO_ID) {
            try {
                // Ids with no resource entry throw NotFoundException, which is swallowed so the
                // class name is used.
                val name: String? = view.resources.getResourceEntryName(view.id)
                if (!name.isNullOrBlank()) return name
            } catch (_: Resources.NotFoundException) {
                // ignore
            }
        }
        return view.javaClass.simpleName
    }
}
