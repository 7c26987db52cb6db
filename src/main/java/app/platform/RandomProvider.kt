package app.platform

import app.random.PlatformRandom
import app.random.RandomGenerator

object RandomProvider {
    object PlatformRandomFactory {
        fun defaultRandom(): RandomGenerator = PlatformRandom()
    }
}
