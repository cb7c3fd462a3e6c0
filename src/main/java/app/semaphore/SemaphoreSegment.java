/*
 * Keeps a fixed-size array of atomic slots sized by SemaphoreConfig.SEGMENT_SIZE. setSlot does not
 * store the given context: it overwrites the slot with SemaphoreConfig.EMPTY_SLOT and then calls
 * the inherited tryRemove, so the segment can be dropped once its slots are cleared.
 */
package app.semaphore;

import java.util.concurrent.atomic.AtomicReferenceArray;

import segments.Segment;

import continuations.CoroutineContext;

public final class SemaphoreSegment extends Segment {
    public final AtomicReferenceArray slots = new AtomicReferenceArray(SemaphoreConfig.SEGMENT_SIZE);

    public SemaphoreSegment(long id, SemaphoreSegment prev, int pointers) {
        super(id, prev, pointers);
    }

    @Override
    public final int getSegmentSize() {
        return SemaphoreConfig.SEGMENT_SIZE;
    }

    @Override
    public final void setSlot(int index, CoroutineContext context) {
        slots.set(index, SemaphoreConfig.EMPTY_SLOT);
        tryRemove();
    }

    @Override
    public final String toString() {
        return "SemaphoreSegment[id=" + id + ", hashCode=" + hashCode() + ']';
    }
}
