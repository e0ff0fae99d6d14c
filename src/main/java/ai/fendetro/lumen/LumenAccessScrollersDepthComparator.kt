/*
 * Sorts accessibility nodes deepest first by the value scrollersDepth returns. Nodes of equal
 * depth compare as equal.
 */
package ai.fendetro.lumen

import android.view.accessibility.AccessibilityNodeInfo

/**
 * Orders nodes by their depth, deepest first (the sortedByDescending in LumenAccess.scrollers()).
 */
class LumenAccessScrollersDepthComparator : Comparator<AccessibilityNodeInfo> {
    override fun compare(a: AccessibilityNodeInfo, b: AccessibilityNodeInfo): Int =
        compareValues(scrollersDepth(b), scrollersDepth(a))
}
