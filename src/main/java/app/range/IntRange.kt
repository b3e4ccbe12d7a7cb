/*
 * Closed Int range with step 1. All empty ranges are treated as one value, and EMPTY stands for
 * them.
 */
package app.range

/**
 * A range of values of type `Int`.
 */
public class IntRange(start: Int, endInclusive: Int) : IntProgression(start, endInclusive, 1) {
    /**
     * Any two empty ranges are equal whatever their bounds, so IntRange(5, 2) == IntRange(1, 0);
     * non-empty ranges compare first and last.
     */
    override fun equals(other: Any?): Boolean =
            other is IntRange && (isEmpty() && other.isEmpty() ||
                    first == other.first && last == other.last)

    /**
     * Empty ranges all hash to -1, which keeps hashCode consistent with equals.
     */
    override fun hashCode(): Int =
            if (isEmpty()) -1 else 31 * first + last

    override fun isEmpty(): Boolean = first > last

    override fun toString(): String = "$first..$last"

    companion object {
        /** An empty range of values of type Int. */
        val EMPTY: IntRange = IntRange(1, 0)
    }

    fun contains(value: Int): Boolean {
        val range: IntRange = this
        return range.first <= value && value <= range.last
    }

    public val start: Int get() = first
    public val endInclusive: Int get() = last
}
