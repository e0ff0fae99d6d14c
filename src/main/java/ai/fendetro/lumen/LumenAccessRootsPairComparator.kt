/*
 * Sorts pairs whose first element is an AccessibilityWindowInfo, highest window layer first. The
 * second element of each pair plays no part.
 */
package ai.fendetro.lumen

import android.view.accessibility.AccessibilityWindowInfo

/**
 * Orders (window, …) pairs by the window's layer, topmost first (the second sortedByDescending in
 * LumenAccess.roots()).
 */
class LumenAccessRootsPairComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Any element that is not such a pair fails with ClassCastException. The swapped b/a order
        // below makes the sort descending.
        val ai = (a as Pair<*, *>).first as AccessibilityWindowInfo
        val bi = (b as Pair<*, *>).first as AccessibilityWindowInfo
        return compareValues(bi.layer, ai.layer)
    }
}
