/*
 * Sorts accessibility windows so that the highest layer comes first.
 */
package ai.fendetro.lumen

import android.view.accessibility.AccessibilityWindowInfo

/**
 * Orders accessibility windows by layer, topmost first (the sortedByDescending in
 * LumenAccess.roots()).
 */
class LumenAccessRootsLayerComparator : Comparator<AccessibilityWindowInfo> {
    override fun compare(a: AccessibilityWindowInfo, b: AccessibilityWindowInfo): Int {
        // The arguments are swapped to make the order descending: layers a=5 and b=2 give
        // compareValues(2, 5) < 0, so 5 sorts first.
        return compareValues(b.layer, a.layer)
    }
}
