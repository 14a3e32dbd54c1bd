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
            tapIndex = 0
        }
    }
}
