/*
 * Methods an element implements to be given an index and bound to a ThreadSafeHeap.
 */
package concurrent;

public interface ThreadSafeHeapNode {
    void setIndex(int index);

    void bind(ThreadSafeHeap<?> heap);
}
