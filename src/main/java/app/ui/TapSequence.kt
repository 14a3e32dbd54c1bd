package app.ui

class TapSequence(private val taps: List<Int>, private val toDo: () -> Unit) {
    private var tapIndex = 0

    fun onTap(i: Int) {
        if (taps.getOrNull(tapIndex) == i) {

            tapIndex++

            if (tapIndex == taps.size) {
                toDo()

                tapIndex = 0
            }
        } else {
            // On a mismatch, keeps the longest matched prefix that still ends in i. With taps
            // 1,1,2, the input 1,1,1 leaves tapIndex at 2.
            tapIndex = (tapIndex downTo 1).firstOrNull { k ->
                taps[k - 1] == i && taps.subList(0, k - 1) == taps.subList(tapIndex - k + 1, tapIndex)
            } ?: 0
        }
    }
}
