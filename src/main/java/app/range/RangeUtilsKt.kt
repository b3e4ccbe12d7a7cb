/*
 * Extension helpers that build progressions from Int values and clamp Int and Long values into
 * bounds.
 */
package app.range

public infix fun IntProgression.step(step: Int): IntProgression {
    checkStepIsPositive(step > 0, step)
    // The receiver's step sign keeps the direction. For (10 downTo 1) step 3, the old step is -1,
    // so first and last are passed on with step -3.
    return IntProgression.fromClosedRange(first, last, if (this.step > 0) step else -step)
}

public fun Int.coerceAtLeast(minimumValue: Int): Int {
    return if (this < minimumValue) minimumValue else this
}
public fun Int.coerceAtMost(maximumValue: Int): Int {
    return if (this > maximumValue) maximumValue else this
}

public fun Long.coerceAtLeast(minimumValue: Long): Long {
    return if (this < minimumValue) minimumValue else this
}

public fun Long.coerceAtMost(maximumValue: Long): Long {
    return if (this > maximumValue) maximumValue else this
}

public fun Int.coerceIn(minimumValue: Int, maximumValue: Int): Int {
    // Bounds must satisfy min <= max; equal bounds are allowed and return that bound.
    if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
    if (this < minimumValue) return minimumValue
    if (this > maximumValue) return maximumValue
    return this
}

/** Creates a range from this value down to the specified [to] value. */
public infix fun Int.downTo(to: Int): IntProgression {
    return IntProgression.fromClosedRange(this, to, -1)
}

/** Creates a range from this value until but excluding the specified [to] value. */
public infix fun Int.until(to: Int): IntRange {
    // to - 1 would overflow at Int.MIN_VALUE, so that case returns EMPTY. Otherwise 0 until 3
    // gives 0..2, and 3 until 3 gives the empty 3..2.
    if (to <= Int.MIN_VALUE) return IntRange.EMPTY
    return IntRange(this, to - 1)
}
