/*
 * Sorts (label, …) pairs alphabetically by their String first element, ignoring case. The second
 * element plays no part.
 */
package ai.fendetro.lumen

/**
 * Orders (label, …) pairs by label, case-insensitively (the sortBy in LumenBridge.launchable()).
 */
class LumenBridgeLaunchableComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val ai = (a as Pair<*, *>).first as String
        val bi = (b as Pair<*, *>).first as String
        return compareValues(ai.lowercase(), bi.lowercase())
    }
}
