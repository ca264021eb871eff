/*
 * Shell-sorts the slice from..to-1 of two parallel arrays, so each move stays paired with its
 * value and the highest values come first.
 */
package app.engine.ucci

/** Sorts moves together with their values, highest value first. */
object MoveSorter {
    fun shellSort(mvs: IntArray, vls: IntArray, from: Int, to: Int) {
        var gap = 1
        // For 20 moves the gap grows 1, 4, 13 and then falls 13, 4, 1, 0.
        while (gap * 3 + 1 < to - from) gap = gap * 3 + 1
        while (gap > 0) {
            for (i in from + gap until to) {
                val mv = mvs[i]
                val vl = vls[i]
                var j = i
                while (j - gap >= from && vls[j - gap] < vl) {
                    mvs[j] = mvs[j - gap]
                    vls[j] = vls[j - gap]
                    j -= gap
                }
                mvs[j] = mv
                vls[j] = vl
            }
            gap /= 3
        }
    }
}
