/*
 * Sorts (label, …) pairs alphabetically by their String first element, ignoring case. The second
 * element plays no part.
 */
package ai.fendetro.lumen

/**
 * Orders (label, …) pairs by label, case-insensitively (the sort in Apps.launchable()).
 */
class LumenBridgeLaunchableComparator : Comparator<Pair<String, *>> {
    override fun compare(a: Pair<String, *>, b: Pair<String, *>): Int =
        compareValues(a.first.lowercase(), b.first.lowercase())
}
