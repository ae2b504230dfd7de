package concurrent;

import java.util.concurrent.atomic.AtomicLongFieldUpdater;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import kotlinx.coroutines.internal.Symbol;

// State layout: bits 0-29 head index, bits 30-59 tail index, bit 60 frozen, bit 61 closed.
@SuppressWarnings("unchecked")
public final class QueueSegment<E> {
    public final int mask;

    public final AtomicReferenceArray items;

    private volatile Object _next = null;
    private volatile long _state = 0L;

    /**
     * capacity must be a power of two no larger than 2^30, so index & mask maps a 30-bit counter
     * onto a slot. For example, capacity 8 gives mask 7, and tail 13 lands in slot 5.
     */
    public QueueSegment(int capacity, boolean singleConsumer) {
        super();
        this.capacity = capacity;
        this.singleConsumer = singleConsumer;
        this.mask = capacity - 1;
        this._next = null;
        this._state = 0L;
        this.items = new AtomicReferenceArray(capacity);
        if (!(this.mask <= 1073741823)) {
            throw new IllegalStateException("Check failed.".toString());
        } else if (!((this.capacity & this.mask) == 0)) {
            throw new IllegalStateException("Check failed.".toString());
        }
    }

    // Returns 0 when added, 1 when the segment is frozen or full, 2 when closed
    public final int addLast(E element) {
        // The tail advances by CAS on the whole state word, so a concurrent freeze or close makes
        // the CAS fail and the loop re-checks the flags.
        while (true) { // CAS loop on tail index
            long state = this._state;
            if ((state & 0x3000000000000000L) != 0L)
                return (state & 0x2000000000000000L) != 0L ? 2 : 1;  // closed or frozen
            int head = (int) ((state & 0x3fffffffL) >> 0);
            int tail = (int) ((state & 0xfffffffc0000000L) >> 30);
            // Two slots always stay free, so the segment holds at most capacity-2 items. With
            // capacity 8 and head 0, it is full at tail 6.
            if ((tail + 2 & this.mask) == (head & this.mask))
                return 1;  // full
            // With several consumers, head moves before the slot is cleared, so the slot at tail
            // can still hold a removed element.
            if (!singleConsumer && this.items.get(tail & this.mask) != null) {
                // the cell is still occupied: wait for it in a big segment that is at most half full, else allocate the next segment
                if (capacity >= 1024 && (tail - head & 1073741823) <= (capacity >> 1)) {
                    continue;
                }
                return 1;
            }

            // Counters wrap at 2^30 to fit the 30-bit fields.
            int newTail = tail + 1 & 1073741823;
            // try to increment tail counter
            if (stateUpdater.compareAndSet(this, state, state & 0xf00000003fffffffL | (long) newTail << 30)) {
                // The slot is written after tail is published, so readers can see tail advanced
                // while this slot is still null.
                this.items.set(tail & this.mask, element);
                QueueSegment<E> cur = QueueSegment.this;
                // A freeze may have copied this slot as a Placeholder before the write. The
                // element is then stored into each successor whose slot still holds the
                // Placeholder for this tail index, stopping at the first that does not.
                while ((cur._state & 0x1000000000000000L) != 0L) {
                    // the segment got frozen meanwhile: fill the placeholder copied into the next segment
                    cur = cur.getNext();
                    AtomicReferenceArray nextItems = cur.items;
                    int index = cur.mask & tail;
                    Object value = nextItems.get(index);
                    if (value instanceof QueueSegment.Placeholder && ((QueueSegment.Placeholder) value).index == tail) {
                        nextItems.set(index, element);
                    } else {
                        cur = null;
                    }
                    if (cur == null) {
                        break;
                    }
                }
                return 0;
            }
        }
    }

    /**
     * Returns false only when the segment is frozen. The caller then moves on and closes the
     * successor.
     */
    public final boolean close() {
        while (true) { // lock-free loop on state
            long state = this._state;
            if ((state & 0x2000000000000000L) != 0L)
                return true;  // already closed
            if ((state & 0x1000000000000000L) != 0L)
                return false;  // this segment is frozen -- cannot close now
            if (stateUpdater.compareAndSet(this, state, state | 0x2000000000000000L))
                return true;
        }
    }


    /**
     * Sets the frozen bit, which nothing here clears, and returns the successor. After that, add,
     * remove and close all refuse this segment.
     */
    public final QueueSegment<E> getNext() {
        while (true) { // Try to freeze the segment
            long state = this._state;
            if ((state & 0x1000000000000000L) == 0L) {
                long frozenState = state | 0x1000000000000000L;
                if (!stateUpdater.compareAndSet(this, state, frozenState))
                    continue;
                state = frozenState;
            }

            while (true) {
                QueueSegment<E> next = (QueueSegment<E>) this._next;
                if (next != null)
                    return next;
                // Each successor doubles the capacity. A segment built by a thread that loses the
                // publish CAS is discarded, and the loop rereads _next so every thread returns the
                // same successor.
                QueueSegment<E> create = new QueueSegment<>(capacity * 2, singleConsumer);
                int idx = (int) ((state & 0x3fffffffL) >> 0);
                int tail = (int) ((state & 0xfffffffc0000000L) >> 30);
                while (true) { // copy all cells from head to tail
                    int index = idx & this.mask;
                    if (index == (this.mask & tail))
                        break;
                    Object value = this.items.get(index);
                    if (value == null) // cell is not set yet -- put a placeholder for it
                        value = new QueueSegment.Placeholder(idx);
                    // The element keeps its logical index, so head and tail stay valid in the
                    // bigger segment. For example, index 13 sits in slot 5 of capacity 8 and in
                    // slot 13 of capacity 16.
                    create.items.set(create.mask & idx, value);
                    idx++;
                }
                // Copies head, tail and the closed flag; only the frozen bit is cleared.
                create._state = 0xefffffffffffffffL & state; // same indices, not frozen
                // publish as next unless another thread was faster
                nextUpdater.compareAndSet(this, null, create);
            }
        }
    }

    public final Object removeFirstOrNull() {
        long newHead;
        Object result;
        while (true) { // lock-free loop on head
            long state = this._state;
            if ((state & 0x1000000000000000L) != 0L)
                return REMOVE_FROZEN;  // frozen -- cannot modify
            int head = (int) ((state & 0x3fffffffL) >> 0);
            int headIndex = head & this.mask;
            if (((int) ((state & 0xfffffffc0000000L) >> 30) & this.mask) == headIndex)
                return null;  // empty
            result = this.items.get(headIndex);
            // A null slot below tail means a producer has moved tail but not stored yet. A single
            // consumer reports empty; several consumers retry.
            if (result == null) {
                if (singleConsumer)
                    return null;
                continue;
            }
            // The element for this copied slot has not arrived yet, so this reports empty instead
            // of waiting.
            if (result instanceof QueueSegment.Placeholder) {
                return null;
            }
            newHead = (long) (head + 1 & 1073741823) << 0;
            // Head advances before the slot is cleared, which is why addLast can find its slot
            // still occupied.
            if (stateUpdater.compareAndSet(this, state, state & ~0x3fffffffL | newHead)) {
                // the item was removed, clear the slot now
                this.items.set(this.mask & head, null);
                return result;
            }
            // With one consumer no other thread moves head, so after a failed CAS the same element
            // is still first. newHead is then applied below, in this segment or in its newest
            // successor.
            if (singleConsumer)
                break;
        }

        // The segment got frozen meanwhile: move the head in the newest segment instead
        QueueSegment cur = QueueSegment.this;
        while (true) {
            long state = cur._state;
            int head = (int) ((state & 0x3fffffffL) >> 0);
            if ((state & 0x1000000000000000L) != 0L) {
                cur = cur.getNext();
            } else {
                if (!stateUpdater.compareAndSet(cur, state, state & ~0x3fffffffL | newHead))
                    continue;
                // The copy in the successor also holds the removed element, so its slot is cleared
                // as well.
                cur.items.set(cur.mask & head, null);
                cur = null;
            }
            if (cur == null)
                return result;
        }
    }

    public final int size() {
        long state = this._state;
        int head = (int) ((state & (0x3fffffffL)) >> 0);
        int tail = (int) ((state & 0xfffffffc0000000L) >> 30);
        // The mask keeps the count right across wraparound. For example, head 1073741822 and tail
        // 1 give 3.
        return tail - head & 1073741823;
    }

    public final boolean isEmpty() {
        long state = this._state;
        int head = (int) ((state & (0x3fffffffL)) >> 0);
        int tail = (int) ((state & 0xfffffffc0000000L) >> 30);
        return head == tail;
    }

    public final int capacity;

    public final boolean singleConsumer;

    /**
     * Marks a cell whose element was not yet stored when the segment was copied.
     */
    public static final class Placeholder {
        public final int index;

        public Placeholder(int index) {
            super();
            this.index = index;
        }
    }

    /**
     * Returned when the segment is frozen, kept distinct from null, which means empty.
     */
    public static final Symbol REMOVE_FROZEN = new Symbol("REMOVE_FROZEN");

    public static final AtomicReferenceFieldUpdater nextUpdater = AtomicReferenceFieldUpdater.newUpdater(QueueSegment.class, Object.class, "_next");

    public static final AtomicLongFieldUpdater stateUpdater = AtomicLongFieldUpdater.newUpdater(QueueSegment.class, "_state");
}
