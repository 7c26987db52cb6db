package dalvelin

import app.platform.RandomProvider
import app.random.RandomGenerator
import kotlinx.coroutines.DEBUG_PROPERTY_NAME
import kotlinx.coroutines.flow.FlowCollector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Random
import kotlin.concurrent.thread
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext

class LibraryTest {
    @Test
    fun randomGeneratorUsesPerThreadPlatformRandom() {
        assertTrue((1..20).map { RandomGenerator.nextInt() }.toSet().size > 1)

        val random = RandomProvider.PlatformRandomFactory.defaultRandom() as app.random.PlatformRandom
        random.impl().setSeed(7)
        assertEquals(Random(7).nextInt(), random.nextInt())
        assertSame(random.impl(), random.impl())
        var other: Random? = null
        thread { other = random.impl() }.join()
        assertNotSame(random.impl(), other)
    }

    class Slot : AbstractSharedFlowSlot<Flow>() {
        var taken = false
        var waiting: Continuation<Unit>? = null

        override fun allocateLocked(flow: Flow) = !taken.also { taken = true }

        override fun freeLocked(flow: Flow): Array<Continuation<Unit>?> {
            taken = false
            return arrayOf(waiting.also { waiting = null })
        }
    }

    class Flow : AbstractSharedFlow<Slot>() {
        override fun createSlot() = Slot()
        override fun newSlotsArray(size: Int) = arrayOfNulls<Slot>(size)
        fun allocate() = allocateSlot()
        fun free(slot: Slot) = freeSlot(slot)
        fun size() = getSlots()?.size
    }

    @Test
    fun sharedFlowAllocatesGrowsAndFreesSlots() {
        val flow = Flow()
        val a = flow.allocate()
        val b = flow.allocate()
        assertEquals(2, flow.size())
        val c = flow.allocate()
        assertEquals(4, flow.size())
        assertEquals(3, setOf(a, b, c).size)

        var resumed = false
        b.waiting = Continuation(EmptyCoroutineContext) { resumed = true }
        flow.free(b)
        assertTrue(resumed)
        val d = flow.allocate()
        assertSame(b, flow.allocate())

        listOf(a, b, c, d).forEach { flow.free(it) }
        assertSame(a, flow.allocate())
    }

    @Test
    fun abortFlowExceptionTraceOnlyInDebugMode() {
        val collector = FlowCollector<Int> { }
        val quiet = AbortFlowException(collector)
        assertSame(collector, quiet.owner)
        assertEquals(0, quiet.stackTrace.size)
        System.setProperty(DEBUG_PROPERTY_NAME, "on")
        try {
            assertTrue(AbortFlowException(collector).stackTrace.isNotEmpty())
        } finally {
            System.clearProperty(DEBUG_PROPERTY_NAME)
        }
    }
}
