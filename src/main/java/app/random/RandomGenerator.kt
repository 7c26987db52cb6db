/*
 * Gives a shared generator: the companion Default passes nextInt to the generator from
 * RandomProvider.PlatformRandomFactory, which it fetches once when the companion initializes.
 */
package app.random

import app.platform.RandomProvider
import java.io.Serializable

abstract class RandomGenerator {
    abstract fun nextInt(): Int

    companion object Default : RandomGenerator(), Serializable {
        private val defaultGenerator: RandomGenerator = RandomProvider.PlatformRandomFactory.defaultRandom()

        override fun nextInt(): Int {
            return defaultGenerator.nextInt()
        }
    }
}
