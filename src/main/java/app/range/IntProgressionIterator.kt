/*
 * Yields values from first, adding step each time. It finishes after returning a value equal to
 * last: first 1, last 3, step 1 gives 1, 2, 3.
 */
package app.range

import java.util.NoSuchElementException

class IntProgressionIterator(first: Int, last: Int, private val step: Int) : IntIterator() {
    private val finalElement = last
    private var hasNext: Boolean = if (step > 0) first <= last else first >= last
    private var next = if (hasNext) first else finalElement

    override fun hasNext(): Boolean = hasNext

    override fun nextInt(): Int {
        val value = next
        if (value == finalElement) {
            // A call after the final value has been returned throws here.
            if (!hasNext) throw NoSuchElementException()
            hasNext = false
        } else {
            next += step
        }
        return value
    }
}
