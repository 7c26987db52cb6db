/*
 * Provides a Random by returning whatever its ImplStorage yields.
 */
package app.random

import java.util.Random

internal class PlatformRandom : RandomHolder() {
    private val storage = ImplStorage()
    override fun impl(): Random = storage.get()
}
