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
class LumenAccessRootsPairComparator : Comparator<Pair<AccessibilityWindowInfo, *>> {
    override fun compare(a: Pair<AccessibilityWindowInfo, *>, b: Pair<AccessibilityWindowInfo, *>): Int {
        // The swapped b/a order makes the sort descending.
        return compareValues(b.first.layer, a.first.layer)
    }
}
