/*
 * Implements a doubly linked list of immutable key/value nodes that iterates as Map.Entry items
 * from head to tail. Every iterator handed out by iterator() is registered as a removal listener.
 * remove() notifies all registered listeners before it unlinks a node, so an iterator in progress
 * can move its cursor or end marker while that node's links are still intact. equals, hashCode and
 * toString all walk the list through iterator(), so each of them registers one more listener.
 */
package app.collect;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.WeakHashMap;

public class IterableLinkedList<K, V> implements Iterable<Map.Entry<K, V>> {
    /**
     * Only the keys matter, and the Boolean values are never read. As a WeakHashMap, it drops an
     * iterator that nothing else references instead of notifying it on every later removal.
     */
    public final WeakHashMap<OnNodeRemovedListener<K, V>, Boolean> listeners = new WeakHashMap<>();
    public Node<K, V> head;
    public Node<K, V> tail;
    public int size = 0;

    /**
     * Walks linearly from head and calls equals on each node's key, so node keys must be non-null;
     * it returns null when no node matches.
     */
    public Node<K, V> findNode(K key) {
        Node<K, V> current = head;
        while (current != null && !current.key.equals(key)) {
            current = current.next;
        }
        return current;
    }

    public V remove(K key) {
        Node<K, V> node = findNode(key);
        if (node == null) {
            return null;
        }
        this.size--;
        // Listeners run before the unlink below because cursors step to node.next or node.prev,
        // which are cleared at the end of this method.
        if (!listeners.isEmpty()) {
            for (OnNodeRemovedListener<K, V> listener : listeners.keySet()) {
                listener.onNodeRemoved(node);
            }
        }
        Node<K, V> prevNode = node.prev;
        // A null prev means the node was head, and a null next below means it was tail; removing
        // the only node leaves both null.
        if (prevNode != null) {
            prevNode.next = node.next;
        } else {
            head = node.next;
        }
        Node<K, V> node2 = node.next;
        if (node2 != null) {
            node2.prev = prevNode;
        } else {
            tail = prevNode;
        }
        node.next = null;
        node.prev = null;
        return node.value;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof IterableLinkedList)) {
            return false;
        }
        IterableLinkedList<?, ?> that = (IterableLinkedList<?, ?>) other;
        if (size != that.size) {
            return false;
        }
        Iterator<Entry<K, V>> iterator1 = iterator();
        Iterator<?> iterator2 = that.iterator();
        while (true) {
            if (iterator1.hasNext() && iterator2.hasNext()) {
                Entry<?, ?> entry1 = iterator1.next();
                Object entry2 = iterator2.next();
                // Two null entries count as equal and a null against a non-null as unequal;
                // otherwise the entry's own equals decides.
                if ((entry1 != null || entry2 == null) && (entry1 == null || entry1.equals(entry2))) {
                } else {
                    return false;
                }
            } else {
                return (iterator1.hasNext() || iterator2.hasNext()) ? false : true;
            }
        }
    }

    @Override
    public int hashCode() {
        int h = 0;
        Iterator<Entry<K, V>> it = iterator();
        while (it.hasNext()) {
            Entry<K, V> entry = it.next();
            // The sum ignores order while equals does not, but equal lists still get equal sums.
            h += entry.hashCode();
        }
        return h;
    }

    @Override
    public Iterator<Map.Entry<K, V>> iterator() {
        // The cursor starts at head and the end marker at tail; on an empty list both are null, so
        // hasNext is false at once.
        AscendingIterator<K, V> iterator = new AscendingIterator<>(head, tail);
        listeners.put(iterator, false);
        return iterator;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder("[");
        Iterator<Entry<K, V>> it = iterator();
        while (it.hasNext()) {
            Entry<K, V> entry = it.next();
            builder.append(entry.toString());
            if (it.hasNext()) {
                builder.append(", ");
            }
        }
        builder.append("]");
        return builder.toString();
    }

    public interface OnNodeRemovedListener<K, V> {
        void onNodeRemoved(Node<K, V> node);
    }

    /**
     * Key and value are final and setValue throws, so an entry never changes after construction;
     * equals and hashCode call methods on both, so a null key or value throws there.
     */
    public static final class Node<K, V> implements Entry<K, V> {
        public final K key;
        public Node<K, V> next;
        public Node<K, V> prev;
        public final V value;

        public Node(K key, V value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public K getKey() {
            return key;
        }

        @Override
        public V getValue() {
            return value;
        }

        @Override
        public V setValue(V value) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        @Override
        public String toString() {
            return key + "=" + value;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Node)) {
                return false;
            }
            Node<?, ?> entry = (Node<?, ?>) obj;
            return key.equals(entry.getKey()) && value.equals(entry.getValue());
        }

        public int hashCode() {
            return key.hashCode() ^ value.hashCode();
        }
    }

    public final class CursorIterator implements Iterator, OnNodeRemovedListener<K, V> {
        public Node<K, V> current;
        public boolean atStart = true;

        @Override
        public void onNodeRemoved(Node<K, V> node) {
            if (node == current) {
                // If the current node is removed, this steps back to its predecessor so that next
                // returns the node after it; with no predecessor, atStart makes next restart from
                // head.
                atStart = (current = current.prev) == null;
            }
        }

        @Override
        public boolean hasNext() {
            if (atStart) {
                return head == null ? false : true;
            }
            return (current == null || current.next == null) ? false : true;
        }

        @Override
        public Object next() {
            if (atStart) {
                atStart = false;
                current = head;
            } else {
                current = current != null ? current.next : null;
            }
            return current;
        }
    }

    /**
     * next() moves through retreat, which follows next links, so this cursor walks from its start
     * node toward the tail; advance follows prev links and only pulls the end marker back.
     */
    public static final class AscendingIterator<K, V> extends ListCursor<K, V> {
        public AscendingIterator(Node<K, V> cursor, Node<K, V> end) {
            super(cursor, end);
        }

        @Override
        public Node<K, V> advance(Node<K, V> node) {
            return node.prev;
        }

        @Override
        public Node<K, V> retreat(Node<K, V> node) {
            return node.next;
        }
    }

    public static final class DescendingIterator<K, V> extends ListCursor<K, V> {
        public DescendingIterator(Node<K, V> cursor, Node<K, V> end) {
            super(cursor, end);
        }

        @Override
        public Node<K, V> advance(Node<K, V> node) {
            return node.next;
        }

        @Override
        public Node<K, V> retreat(Node<K, V> node) {
            return node.prev;
        }
    }

    /**
     * cursor is the node next() returns and end is the last node to return; next() stops after
     * returning end, and a null end stops it after the current node.
     */
    public static abstract class ListCursor<K, V> implements Iterator, OnNodeRemovedListener<K, V> {
        public Node<K, V> cursor;
        public Node<K, V> end;

        public ListCursor(Node<K, V> cursor, Node<K, V> end) {
            this.end = end;
            this.cursor = cursor;
        }

        public abstract Node<K, V> advance(Node<K, V> node);

        public abstract Node<K, V> retreat(Node<K, V> node);

        @Override
        public void onNodeRemoved(Node<K, V> node) {
            // For A,B,C with cursor B and end C: removing C moves end back to B, removing B moves
            // cursor on to C, and removing a node that is both cursor and end ends the iteration.
            if (end == node && node == cursor) {
                cursor = end = null;
            }
            if (end == node) {
                end = advance(end);
            }
            if (cursor == node) {
                cursor = (cursor == end || end == null) ? null : retreat(cursor);
            }
        }

        @Override
        public boolean hasNext() {
            return cursor != null;
        }

        @Override
        public Object next() {
            Node<K, V> cursor2 = cursor;
            cursor = (cursor2 == end || end == null) ? null : retreat(cursor2);
            return cursor2;
        }
    }
}
