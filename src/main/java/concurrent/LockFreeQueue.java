/*
 * A lock-free FIFO of tasks built from a chain of QueueSegment objects, with _cur pointing at the
 * segment in use. Each operation reads _cur and delegates to that segment. When the segment
 * reports that it is frozen or full, the caller calls getNext, which freezes it and copies its
 * cells into a segment of twice the capacity. The caller then tries to move _cur forward with
 * compare-and-set and retries, so threads help one another advance.
 */
package concurrent;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import kotlinx.coroutines.scheduling.Task;

@SuppressWarnings("unchecked")
public class LockFreeQueue<E> {
    public static final AtomicReferenceFieldUpdater curUpdater = AtomicReferenceFieldUpdater.newUpdater(LockFreeQueue.class, Object.class, "_cur");

    private volatile Object _cur;

    public LockFreeQueue() {
        super();
        // Starts at capacity 8 with several consumers allowed; each growth doubles this, to 16, 32
        // and so on.
        QueueSegment<Task> initialQueue = new QueueSegment(8, false);
        _cur = initialQueue;
    }

    public final boolean addLast(Task element) {
        while (true) { // lock-free loop on cur
            QueueSegment cur = (QueueSegment) _cur; // read current segment
            int result = cur.addLast(element);
            if (result == 0) { // added
                return true;
            }
            // Code 2 returns false, so a closed queue rejects every later add; code 1 falls
            // through to the growth step.
            if (result != 1) {
                if (result != 2) {
                    continue;
                }
                return false; // closed
            }
            // segment is frozen or full -- move on to the next one
            QueueSegment next = cur.getNext();
            // A failed compare-and-set means another thread already moved _cur, so the loop just
            // re-reads it.
            curUpdater.compareAndSet(LockFreeQueue.this, cur, next);
        }
    }

    public final void close() {
        while (true) { // lock-free loop on state
            QueueSegment cur = (QueueSegment) _cur;
            // close fails only on a frozen segment; the loop then moves on, so the close lands on
            // the newest segment.
            if (cur.close())
                return;
            // help move to next
            QueueSegment next = cur.getNext();
            curUpdater.compareAndSet(LockFreeQueue.this, cur, next);
        }
    }

    public final E removeFirstOrNull() {
        while (true) {
            QueueSegment cur = (QueueSegment) _cur;
            Object result = cur.removeFirstOrNull();
            // null means the current segment is empty or its head cell still holds a placeholder;
            // only REMOVE_FROZEN makes the loop advance and retry.
            if (result != QueueSegment.REMOVE_FROZEN)
                return (E) result;
            // help move to next
            QueueSegment next = cur.getNext();
            curUpdater.compareAndSet(LockFreeQueue.this, cur, next);
        }
    }

    public final int size() {
        // Counts only the current segment as (tail - head) masked to 30 bits, so head 3 and tail 7
        // give 4.
        QueueSegment segment = (QueueSegment) _cur;
        return segment.size();
    }
}
