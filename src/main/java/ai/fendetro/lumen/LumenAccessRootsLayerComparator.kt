/*
 * Sorts accessibility windows so that the highest layer comes first.
 */
package ai.fendetro.lumen

import android.view.accessibility.AccessibilityWindowInfo

/**
 * Orders accessibility windows by layer, topmost first (the sortedByDescending in
 * LumenAccess.roots()).
 */
class LumenAccessRootsLayerComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val ai = a as AccessibilityWindowInfo
        val bi = b as AccessibilityWindowInfo
        // The arguments are swapped to make the order descending: layers a=5 and b=2 give
        // compareValues(2, 5) < 0, so 5 sorts first.
        return compareValues(bi.layer, ai.layer)
    }
}
