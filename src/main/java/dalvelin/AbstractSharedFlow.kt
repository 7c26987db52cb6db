package dalvelin

/**
 * Base class that keeps a growable array of slots of type [S].
 */
public abstract class AbstractSharedFlow<S : AbstractSharedFlowSlot<*>> {
    /**
     * State is:
     * - `null` initially
     * - an array of slots once the first slot is allocated; it doubles in size when all slots are taken
     */
    private var slots: Array<S?>? = null

    /**
     * Number of allocated (active) slots.
     */
    private var allocated = 0

    private var index = 0 // Index to look for the next free slot. Updated under `this` lock

    /**
     * Returns the current array of slots.
     */
    protected fun getSlots(): Array<S?>? = slots

    /**
     * Allocates the slot.
     * The returned slot has to be freed with [freeSlot] when it is no longer needed.
     */
    @Suppress("UNCHECKED_CAST")
    protected fun allocateSlot(): S {
        // Actually create slot under lock
        var allocatedSlot: S

        // The slots array, allocated and index are only changed while holding this lock.
        synchronized(this) {
            // Create the slots array or grow it when all slots are taken
            val slotsLocal = slots.let { s ->
                if (s == null) {
                    // The first allocation creates two slots. Later growth doubles the array: 2,
                    // 4, 8.
                    newSlotsArray(2).also { slots = it }
                } else if (allocated >= s.size) {
                    // copyOf keeps existing slots at their indices. The new upper half starts null
                    // and is filled lazily.
                    s.copyOf(2 * s.size).also { slots = it }
                } else {
                    s
                }
            }

            // The search starts where the last one stopped and wraps past the end of the array.
            var index = index

            do {
                allocatedSlot = slotsLocal[index] ?: createSlot().also { slotsLocal[index] = it }
                index++

                if (index >= slotsLocal.size) {
                    index = 0
                }
            } while (!(allocatedSlot as AbstractSharedFlowSlot<Any>).allocateLocked(this))

            // Saved so the next search begins just after the slot taken now.
            this.index = index

            allocated++
        }

        return allocatedSlot
    }

    /**
     * Creates a new slot to store in the slots array.
     */
    protected abstract fun createSlot(): S

    /**
     * Creates a new array of the given size for [allocateSlot] to store
     * its references.
     */
    protected abstract fun newSlotsArray(size: Int): Array<S?>

    /**
     * Frees the previously allocated slot - marks it as free, so others can replace it.
     */
    @Suppress("UNCHECKED_CAST")
    protected fun freeSlot(slot: S) {
        // Free slot under lock
        val toResume = synchronized(this) {
            // With no slot in use, the search start goes back to zero.
            allocated--
            if (allocated == 0) index = 0
            (slot as AbstractSharedFlowSlot<Any>).freeLocked(this) // Let others acquire it
        }

        // Resume the released continuations out of lock
        for (cont in toResume) cont?.resumeWith(Result.success(Unit))
    }
}
