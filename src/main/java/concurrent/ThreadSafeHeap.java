/*
 * Array-style binary heap bookkeeping for comparable elements that implement ThreadSafeHeapNode,
 * with the element count kept in a volatile field that isEmpty reads.
 */
package concurrent;

import kotlin.jvm.internal.Intrinsics;

public class ThreadSafeHeap<T extends ThreadSafeHeapNode & Comparable<? super T>> {
    private volatile int _size = 0;

    public final boolean isEmpty() {
        return this._size == 0;
    }

    public final T removeAt(int index) {
        Intrinsics.checkNotNull(null);
        // The size drops first, so _size becomes the index of the last element, which swap then
        // moves into the removed slot.
        this._size--;
        if (index < this._size) {
            swap(index, this._size);
            // The parent of slot i is (i - 1) / 2; slots 5 and 6 both have parent 2.
            int parent = (index - 1) / 2;
            if (index > 0) {
                throw null;
            }
            // The children of slot i are 2i + 1 and 2i + 2; slot 2 has children 5 and 6.
            int child = index * 2 + 1;
            if (child < this._size) {
                Intrinsics.checkNotNull(null);
                child++;
                if (child < this._size) {
                    throw null;
                }
                throw null;
            }
        }
        throw null;
    }

    public final void siftUp(int index) {
        if (index > 0) {
            Intrinsics.checkNotNull(null);
            int parent = (index - 1) / 2;
            throw null;
        }
    }

    public final void swap(int index1, int index2) {
        Intrinsics.checkNotNull(null);
        throw null;
    }
}
