package app.random

import java.util.Random

/**
 * A generator backed by a java.util.Random that the subclass supplies.
 */
internal abstract class RandomHolder : RandomGenerator() {
    abstract fun impl(): Random

    override fun nextInt(): Int = impl().nextInt()
}
